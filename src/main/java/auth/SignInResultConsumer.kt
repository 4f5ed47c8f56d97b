/*
 * Once a web sign-in reports it is signed in, fetches the auth session and passes the result to
 * AuthResultConsumer with onSuccess and onFailed. Session errors are turned into messages by
 * AuthErrorConsumer2 as kind 1, and an unfinished sign-in goes to onFailed.
 */
package auth

import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer

internal class SignInResultConsumer(
    private val onFailed: (String) -> Unit,
    private val onSuccess: (SignInResult) -> Unit,
    private val onError: (String) -> Unit
) : Consumer<AuthSignInResult> {
    override fun accept(result: AuthSignInResult) {
        if (result.isSignedIn) {
            Amplify.Auth.fetchAuthSession(
                AuthResultConsumer(onSuccess, onFailed, 1),
                AuthErrorConsumer2(onError, 1)
            )
        } else {
            onFailed("Sign in not complete.")
        }
    }
}
