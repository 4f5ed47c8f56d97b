/*
 * Supplies a no-op callback that discards a String and an Int.
 */
package app.education

val IgnoreErrorCallback: (String, Int) -> Unit = { _, _ -> }
