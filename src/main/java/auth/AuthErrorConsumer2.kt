/*
 * Turns an Amplify auth exception into a message and hands it to the callback, whose shape depends
 * on errorKind. Kinds 0 and 1 pass the message alone, and kind 0 also prints the stack trace. Any
 * other kind passes the message together with the code -2.
 */
package auth

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer

internal class AuthErrorConsumer2(
    private val callback: Function<*>,
    private val errorKind: Int
) : Consumer<AuthException> {
    override fun accept(e: AuthException) {
        when (errorKind) {
            0 -> {
                val fn = callback as (String) -> Unit
                val msg = SocialAuthHelper.toErrorMessage(e) ?: "Failed to confirm sign up."
                fn(msg)
                e.printStackTrace()
            }

            1 -> {
                val fn = callback as (String) -> Unit
                val msg = SocialAuthHelper.toErrorMessage(e) ?: "Failed to fetch auth session"
                fn(msg)
            }

            else -> {
                val fn = callback as (String, Int) -> Unit
                val msg = SocialAuthHelper.toErrorMessage(e) ?: "current user not found"
                fn(msg, -2)
            }
        }
    }
}
