/*
 * Serves three Amplify sign-up callbacks chosen by kind. The constructor's value and callback are
 * cast to the lambda shapes that kind needs, while the argument Amplify passes in is named detail.
 * Kind 0 handles a sign-up error, kind 1 handles a sent code, and any other kind handles a
 * finished sign-up.
 */
package auth

import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import errors.SignUpVerificationException

class SignUpConsumer(
    private val value: Any,
    private val callback: Function<*>,
    private val kind: Int
) : Consumer<Any> {
    override fun accept(detail: Any) {
        when (kind) {
            0 -> {
                val onNeedVerifyStep = value as () -> Unit
                val onError = callback as (String) -> Unit
                val exception = detail as AuthException
                // An exception whose cause is a SignUpVerificationException is treated as a
                // pending verification step, so onNeedVerifyStep runs instead of onError.
                val isNeedVerifyCode = exception.cause is SignUpVerificationException
                if (isNeedVerifyCode) {
                    onNeedVerifyStep()
                } else {
                    onError(SocialAuthHelper.toErrorMessage(exception) ?: "Sign up failed.")
                    exception.printStackTrace()
                }
            }
            1 -> {
                val onSuccess = value as () -> Unit
                val onError = callback as (String, Int) -> Unit
                val details = detail as AuthCodeDeliveryDetails
                // onSuccess fires only if Amplify then reports a current user with a non-empty id,
                // checked through AuthResultConsumer kind 0. Otherwise onError gets a message and
                // -1, and errors from the lookup go to AuthErrorConsumer2.
                Amplify.Auth.getCurrentUser(
                    AuthResultConsumer(onSuccess, onError, 0),
                    AuthErrorConsumer2(onError, 2)
                )
            }
            else -> {
                val result = value as AuthSignUpResult
                val onSuccess = callback as (String?, String) -> Unit
                val user = detail as AuthUser
                // Passes the sign-up result's user id, which may be null, together with the
                // username from the accepted user.
                onSuccess(result.userId, user.username)
            }
        }
    }
}
