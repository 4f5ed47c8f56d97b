/*
 * Supplies a no-op callback that discards a single String.
 */
package app.education

val IgnoreStringCallback: (String) -> Unit = {}
