/*
 * Reports a cancellation through onError as code -2, with no server message.
 */
package app.cloudsync

class CancelledCallback(
    val onError: (errorCode: Int, serverErrorMessage: String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onError(-2, null)
    }
}
