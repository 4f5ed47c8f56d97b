package auth

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer

/**
 * Answer to a sign-up: an account that still needs its emailed code goes to [onNeedVerifyStep],
 * a finished one to [onSuccess] with its user id. [kind] 1 is the email sign-up of the wizard.
 */
class SignUpResultConsumer(
    private val kind: Int,
    private val onNeedVerifyStep: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val onSuccess: (String?, String?) -> Unit
) : Consumer<AuthSignUpResult> {
    override fun accept(value: AuthSignUpResult) {
        when {
            !value.isSignUpComplete -> onNeedVerifyStep()
            value.userId == null -> onFailed("Sign up failed.")
            else -> onSuccess(value.userId, null)
        }
    }
}
