/*
 * A shared singleton callback that takes a string and an integer and discards both.
 */
package app.listener

object IgnoreStringCallback : (String, Int) -> Unit {
    override fun invoke(p1: String, p2: Int) {}
}
