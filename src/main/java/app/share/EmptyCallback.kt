/*
 * A shared do-nothing Unit callback for places that need a function but no action.
 */
package app.share

object EmptyCallback: Function0<Unit> {
    override fun invoke() {
    }
}
