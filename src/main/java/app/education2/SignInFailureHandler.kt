/*
 * Prefixes each message with "signin failed" and reports it with code -1002.
 */
package app.education2

internal class SignInFailureHandler(private val onFailure: (String, Int) -> Unit) : (String) -> Unit {
    override fun invoke(message: String) {
        onFailure("signin failed - $message", -1002)
    }
}
