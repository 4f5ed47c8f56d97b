/*
 * Shared callback that accepts a string and does nothing with it.
 */
package app.passwordinput

internal object NoOpStringAction : Function1<String, Unit> {
    override fun invoke(it: String) {
    }
}
