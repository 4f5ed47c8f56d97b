/*
 * A shared function object that takes a String and does nothing.
 */
package app.mainui

object IgnoreStringAction : Function1<String, Unit> {
    override fun invoke(value: String) {
    }
}
