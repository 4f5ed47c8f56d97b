/*
 * Prefixes each message with "signin error" and reports it with code -1003.
 */
package app.education2

internal class SignInErrorHandler(private val onFailure: (String, Int) -> Unit) : (String) -> Unit {
    override fun invoke(message: String) {
        onFailure("signin error - $message", -1003)
    }
}
