/*
 * Adapts an Amplify error callback. It casts the received value to AuthException and passes a
 * single message to onError, with kind choosing the fallback text.
 */
package auth

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer

class AuthErrorConsumer(
    private val kind: Int,
    private val onError: (String) -> Unit
) : Consumer<Any> {

    override fun accept(value: Any) {
        // Kind 0 uses the exception's localized message. Kinds 1, 2 and any other use
        // SocialAuthHelper.toErrorMessage, falling back when that returns null. A value that is
        // not an AuthException throws ClassCastException.
        when (kind) {
            0 -> {
                val exception = value as AuthException
                onError(exception.localizedMessage ?: "Failed to fetch auth session")
            }

            1 -> {
                val exception = value as AuthException
                onError(SocialAuthHelper.toErrorMessage(exception) ?: "confirm reset password failed")
            }

            2 -> {
                val exception = value as AuthException
                onError(SocialAuthHelper.toErrorMessage(exception) ?: "change password failed")
            }

            else -> {
                val exception = value as AuthException
                onError(SocialAuthHelper.toErrorMessage(exception) ?: "current user not found")
            }
        }
    }
}
