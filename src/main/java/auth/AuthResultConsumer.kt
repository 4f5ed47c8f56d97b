/*
 * Adapts Amplify success results to caller callbacks. The callbacks arrive as untyped Function<*>
 * values and are cast according to kind. Kind 0 checks the current user and calls onSuccess only
 * if that user has a non-empty id. Any other kind reads a Cognito session and, when its identity
 * id resolved, decodes the id token into a SignInResult.
 */
package auth

import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.core.Consumer

class AuthResultConsumer(
    private val successCallback: Function<*>,
    private val failureCallback: Function<*>,
    private val kind: Int
) : Consumer<Any> {
    override fun accept(value: Any) {
        // Callers must pass callbacks of exactly the shapes cast below for their kind; otherwise
        // the cast or the call fails.
        when (kind) {
            0 -> {
                val onSuccess = successCallback as () -> Unit
                val onError = failureCallback as (String, Int) -> Unit
                val user = value as AuthUser
                val id = user.userId
                if (id == null || id.isEmpty()) {
                    // An id that is either null or empty counts as no signed-in user, and onError
                    // receives -1 alongside the message.
                    onError("current user not found", -1)
                } else {
                    onSuccess()
                }
            }
            else -> {
                val onSuccess = successCallback as (SignInResult) -> Unit
                val onFailed = failureCallback as (String) -> Unit
                val session = value as AuthSession
                val awsSession = session as AWSCognitoAuthSession
                // Only the identity id result decides the branch; the user pool tokens are read
                // solely to take the id token.
                when (awsSession.identityIdResult.type) {
                    AuthSessionResult.Type.SUCCESS -> {
                        val idToken = awsSession.userPoolTokensResult.value?.idToken
                        // When the id token is missing on SUCCESS, onFailed is called.
                        if (idToken != null) {
                            val signInResult = SignInResult().apply {
                                this.session = JwtParser.decode(idToken)
                            }
                            onSuccess(signInResult)
                        } else {
                            onFailed("IdToken not found")
                        }
                    }
                    // FAILURE reports the identity error's message. Any type other than SUCCESS or
                    // FAILURE falls through to the else branch, which calls neither callback.
                    AuthSessionResult.Type.FAILURE -> {
                        val errorMessage = awsSession.identityIdResult.error
                            ?.localizedMessage
                            ?: "IdentityId not found"
                        onFailed(errorMessage)
                    }
                    else -> Unit
                }
            }
        }
    }
}
