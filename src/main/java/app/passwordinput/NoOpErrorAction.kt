/*
 * Shared callback that accepts an error message and status code and does nothing.
 */
package app.passwordinput

internal object NoOpErrorAction : Function2<String, Int, Unit> {
    override fun invoke(errorMessage: String, statusCode: Int) {
    }
}
