/*
 * Passes each error message and code unchanged to the wrapped handler.
 */
package app.education2

internal class ErrorCodeForwarder(private val onError: (String, Int) -> Unit) : (String, Int) -> Unit {
    override fun invoke(errMsg: String, errCode: Int) {
        onError(errMsg, errCode)
    }
}
