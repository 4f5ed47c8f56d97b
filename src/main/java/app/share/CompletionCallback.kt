/*
 * Wraps a lambda as a Function0 that runs it when invoked.
 */
package app.share

public class CompletionCallback(val action: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        this.action.invoke()
    }
}
