/*
 * A Unit callback whose invoke does nothing at all.
 */
package save

object NoOpUnitCallback : Function0<Unit> {
    override fun invoke() {
        // No-op callback
    }
}
