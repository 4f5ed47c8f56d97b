/*
 * Handles a failed email and password sign-in. If Amplify reports that the user is already signed
 * in and suggests signing out, it signs out first. SignInLambda then signs in again with the same
 * credentials and callbacks. Otherwise it picks a message and calls onError.
 */
package auth

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.cognito.exceptions.invalidstate.SignedInException
import com.amplifyframework.auth.exceptions.NotAuthorizedException
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer

class SignInErrorConsumer(
    private val email: String,
    private val password: String,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit,
    private val onFailed: (String) -> Unit
) : Consumer<AuthException> {
    override fun accept(e: AuthException) {
        if (e is SignedInException &&
            e.recoverySuggestion?.contains("Sign out", ignoreCase = true) == true
        ) {
            val callback = SignInLambda(email, password, onSuccess, onFailed, onError)
            Amplify.Auth.signOut(SignOutConsumer(callback, NoOpStringHandler))
            return
        }
        // onError runs only when no sign-out retry is started, so callers see either an error
        // or the retry's outcome.
        val message = if (e is NotAuthorizedException) {
            // A not-authorized error always shows the generic text, whatever the exception itself
            // says.
            SocialAuthHelper.unknownErrorMessage
        } else {
            (SocialAuthHelper.toErrorMessage(e) ?: e.message)
                ?: SocialAuthHelper.unknownErrorMessage
        }
        onError(message ?: e.localizedMessage ?: "Failed to sign in.")
    }
}
