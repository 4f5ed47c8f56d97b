/*
 * Adapts a (message, code) error callback to a message-only one, dropping the code.
 */
package app.education2

class EmailCheckErrorHandler(private val onError: (String) -> Unit) : (String, Int) -> Unit {
    override fun invoke(errorMessage: String, code: Int) = onError(errorMessage)
}
