/*
 * Handles a failed social web sign-in. When skipSignOutRetry is false and the error is a
 * SignedInException whose recovery suggestion mentions "Sign out", it starts a sign-out. The
 * success callback of that sign-out, SocialSignInCallback, then signs in again with
 * skipSignOutRetry set. Any other error, or any error on the retry, becomes a message for onError,
 * and its stack trace is printed.
 */
package auth

import android.app.Activity
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.cognito.exceptions.invalidstate.SignedInException
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer

internal class SocialSignInErrorConsumer(
    private val activity: Activity,
    private val socialType: SocialProvider,
    private val onError: (String) -> Unit,
    private val onSuccess: (SignInResult) -> Unit,
    private val onFailed: (String) -> Unit,
    private val skipSignOutRetry: Boolean
) : Consumer<AuthException> {
    override fun accept(e: AuthException) {
        // Already signed in: sign out first, then sign in with the social provider again
        if (!skipSignOutRetry && e is SignedInException &&
            (e.recoverySuggestion?.contains("Sign out", ignoreCase = true) ?: false)
        ) {
            Amplify.Auth.signOut(
                SignOutConsumer(
                    SocialAuthHelper.SocialSignInCallback(
                        activity, socialType,
                        onSuccess, onFailed, onError
                    ),
                    SocialAuthHelper.NoOpErrorHandler
                )
            )
            // Returning here keeps onError from running while the retry is under way.
            return
        }

        val message = SocialAuthHelper.toErrorMessage(e) ?: "Error occurred while signInWithSocial."
        onError(message)
        e.printStackTrace()
    }
}
