/*
 * Holds shared sign-in settings and helpers. toErrorMessage turns Amplify auth exceptions into
 * user-facing text, and signInWithSocial starts a Google or Apple web UI sign-in. On success,
 * SignInResultConsumer fetches the session. On error, SocialSignInErrorConsumer may sign out and
 * use SocialSignInCallback to try once more with skipSignOutRetry set, so the retry cannot start
 * another sign-out. unknownErrorMessage and the license-limit text are read when an error occurs,
 * so later changes to them take effect.
 */
package auth

import android.app.Activity
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthProvider
import com.amplifyframework.auth.cognito.exceptions.service.CodeMismatchException
import com.amplifyframework.auth.cognito.exceptions.service.LimitExceededException
import com.amplifyframework.auth.cognito.exceptions.service.UserLambdaValidationException
import com.amplifyframework.auth.exceptions.NotAuthorizedException
import com.amplifyframework.core.Amplify
import app.control.DrawingResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SocialAuthHelper {
    /**
     * Shown when a sign-in error carries no message of its own; the application replaces it with
     * the localized text at start-up.
     */
    var unknownErrorMessage: String = "An unknown error has occurred."

    var isConfigured: Boolean = false

    fun toErrorMessage(ex: AuthException): String? {
        if (ex is NotAuthorizedException) return ex.localizedMessage
        if (ex is LimitExceededException) return ex.localizedMessage
        if (ex is CodeMismatchException) return ex.localizedMessage

        // A Lambda validation failure carries its reason in the recovery suggestion. A suggestion
        // containing "LicenseLimited", in any case, becomes the shared license-limit text, any
        // other suggestion is shown as it is, and a missing one falls back to the localized
        // message.
        if (ex is UserLambdaValidationException) {
            val recovery = ex.recoverySuggestion
            if (recovery != null && recovery.contains("LicenseLimited", ignoreCase = true)) {
                return DrawingResources.licenseLimitMessage
            }
            return recovery ?: ex.localizedMessage
        }

        // Can return null when the exception has no message, so callers supply their own default.
        return ex.localizedMessage
    }

    fun signInWithSocial(
        activity: Activity,
        socialType: SocialProvider,
        onSuccess: (SignInResult) -> Unit,
        onFailed: (String) -> Unit,
        onError: (String) -> Unit,
        skipSignOutRetry: Boolean
    ) {
        val provider = when (socialType) {
            SocialProvider.GOOGLE -> AuthProvider.google()
            SocialProvider.APPLE -> AuthProvider.apple()
        }
        Amplify.Auth.signInWithSocialWebUI(
            provider,
            activity,
            SignInResultConsumer(onFailed, onSuccess, onError),
            SocialSignInErrorConsumer(activity, socialType, onError, onSuccess, onFailed, skipSignOutRetry)
        )
    }

    /**
     * Ignores any message; it is passed as the sign-out error handler before a social sign-in
     * retry.
     */
    object NoOpErrorHandler : Function1<String, Unit> {
        override fun invoke(message: String) {}
    }

    internal class SocialSignInCallback(
        private val activity: Activity,
        private val socialType: SocialProvider,
        private val onSuccess: (SignInResult) -> Unit,
        private val onFailed: (String) -> Unit,
        private val onError: (String) -> Unit
    ) : Function1<Boolean, Unit> {
        override fun invoke(signedOut: Boolean) {
            // The retry does not sign out again, so a second refusal ends the flow.
            CoroutineScope(Dispatchers.IO).launch {
                signInWithSocial(activity, socialType, onSuccess, onFailed, onError, true)
            }
        }
    }
}
