/*
 * Signs in with the stored email and password, ignoring the sign-out flag it receives. Results go
 * to AuthResultConsumer2 in sign-in mode, and errors go to SignInErrorConsumer, which may sign out
 * and invoke this again.
 */
package auth

import com.amplifyframework.core.Amplify

class SignInLambda(
    private val email: String,
    private val password: String,
    private val onSuccess: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val onError: (String) -> Unit
) : Function1<Boolean, Unit> {
    override fun invoke(signedOut: Boolean) {
        Amplify.Auth.signIn(
            email,
            password,
            AuthResultConsumer2(onSuccess, onFailed, 1),
            SignInErrorConsumer(email, password, onSuccess, onError, onFailed)
        )
    }
}
