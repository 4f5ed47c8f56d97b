/*
 * Reports whether a sign-up confirmation (resultType 0) or a sign-in (any other value) finished: a
 * complete result calls onSuccess, an incomplete one calls onFailed with a fixed message.
 */
package auth

import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer

class AuthResultConsumer2<T : Any>(
    private val onSuccess: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val resultType: Int
) : Consumer<T> {
    override fun accept(value: T) {
        when (resultType) {
            0 -> {
                // The value's type must match resultType, or this cast throws.
                val result = value as AuthSignUpResult
                if (result.isSignUpComplete) onSuccess() else onFailed("Confirm sign up not complete.")
            }
            else -> {
                val result = value as AuthSignInResult
                if (result.isSignedIn) onSuccess() else onFailed("Sign in not complete.")
            }
        }
    }
}
