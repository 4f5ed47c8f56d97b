/*
 * A (String) -> Unit that ignores its argument and does nothing.
 */
package app.education2

object NoOpStringHandlerThree : (String) -> Unit {
    override fun invoke(value: String) {}
}
