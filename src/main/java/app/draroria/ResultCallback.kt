package app.draroria

/**
 * Answer of a courses-site / brand-key request. Implementations in the tree name the failure and
 * cancel steps differently (onError/onFailed/onFailure, onCancel/onCancelled); the defaults chain
 * them so the one an implementation overrides is the one that is reached.
 */
interface ResultCallback {
    /** The request's result (token, response body or a flag, as each request documents). */
    fun onSuccess(result: Any)

    /** The request failed with a message for the user. */
    fun onError(message: String?) = onFailed(message)

    fun onFailed(message: String?) = onFailure(message)

    fun onFailure(message: String?) {}

    /** The request was cancelled before it answered. */
    fun onCancel() = onCancelled()

    fun onCancelled() {}

    /** The request's work is over, whatever its outcome. */
    fun onFinished() {}

    /** The stored access token was refused as expired. */
    fun onExpiredToken() {}
}
