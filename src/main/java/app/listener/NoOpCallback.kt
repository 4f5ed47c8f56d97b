/*
 * A shared singleton no-argument callback that does nothing when invoked.
 */
package app.listener

object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
