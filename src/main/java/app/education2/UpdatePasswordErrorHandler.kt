/*
 * Reports each message to onError with the fixed code -1004.
 */
package app.education2

internal class UpdatePasswordErrorHandler(private val onError: (String, Int) -> Unit) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        onError(errorMessage, -1004)
    }
}
