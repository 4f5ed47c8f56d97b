/*
 * Signs in through Amplify Auth with the given email and password. One SignInAction, which
 * refreshes the session, is built once and passed to both the result consumer and the error
 * consumer. Failure messages are reported with code -1002 and sign-in errors with code -1003.
 */
package app.education2

import android.content.Context
import auth.AuthResultConsumer2
import auth.SignInErrorConsumer
import com.amplifyframework.core.Amplify

internal class SignInRequest(
    private val context: Context,
    private val email: String,
    private val password: String,
    private val onResult: (Boolean) -> Unit,
    private val onFailure: (String, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        val signInAction = SignInAction(context, onResult, onFailure)
        val signInFailure = SignInFailureHandler(onFailure)
        val signInError = SignInErrorHandler(onFailure)
        // SignInErrorConsumer also receives the email and password, along with the shared action
        // and both handlers.
        Amplify.Auth.signIn(
            email,
            password,
            AuthResultConsumer2(signInAction, signInFailure, 1),
            SignInErrorConsumer(
                email,
                password,
                signInAction,
                signInError,
                signInFailure
            )
        )
    }
}
