/*
 * Wraps a plain lambda as a function object that runs it each time it is invoked.
 */
package app.braronor.callbacks

class ActionWrapper(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
