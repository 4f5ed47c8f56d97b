/*
 * Carries the id of the red dot a signal concerns, which may be null.
 */
package reddot

data class RedDotSignalEvent(val redDotId : String?)
