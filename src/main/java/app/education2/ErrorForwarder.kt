/*
 * Relays an error message and numeric code, unchanged, to the wrapped handler.
 */
package app.education2

internal class ErrorForwarder(private val errorHandler: (String, Int) -> Unit) : (String, Int) -> Unit {
    override fun invoke(errorMessage: String, errorCode: Int) {
        errorHandler(errorMessage, errorCode)
    }
}
