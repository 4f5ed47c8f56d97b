/*
 * Maps an Amplify sign-out result to two callbacks. A complete or partial sign-out calls
 * onSuccess(true), and a failed one calls onError with fixed text. The sign-in retry flows pass
 * their sign-in step as onSuccess, so a partial sign-out still lets the retry go ahead.
 */
package auth

import android.util.Log
import com.amplifyframework.auth.cognito.result.AWSCognitoAuthSignOutResult
import com.amplifyframework.auth.cognito.result.GlobalSignOutError
import com.amplifyframework.auth.cognito.result.HostedUIError
import com.amplifyframework.auth.cognito.result.RevokeTokenError
import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.core.Consumer

internal class SignOutConsumer(
    private val onSuccess: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) : Consumer<AuthSignOutResult> {
    override fun accept(result: AuthSignOutResult) {
        // This when has no else branch, so a result of any other type calls neither callback.
        when (result) {
            is AWSCognitoAuthSignOutResult.CompleteSignOut -> {
                // onSuccess always receives true; no branch passes false.
                onSuccess(true)
            }

            is AWSCognitoAuthSignOutResult.PartialSignOut -> {
                // Partial sign-out: log each reported error, then still report success
                result.hostedUIError?.let { hostedUIError: HostedUIError ->
                    Log.e("AuthQuickStart", "HostedUI Error", hostedUIError.exception)
                }

                result.globalSignOutError?.let { signOutError: GlobalSignOutError ->
                    Log.e("AuthQuickStart", "GlobalSignOut Error", signOutError.exception)
                }

                result.revokeTokenError?.let { revokeTokenError: RevokeTokenError ->
                    Log.e("AuthQuickStart", "RevokeToken Error", revokeTokenError.exception)
                }
                onSuccess(true)
            }

            is AWSCognitoAuthSignOutResult.FailedSignOut -> {
                onError("Sign out Failed")
            }
        }
    }
}
