/*
 * A Unit callback that does nothing when invoked.
 */
package save

object NoOpUnitAction : Function0<Unit> {
    override fun invoke() {}
}
