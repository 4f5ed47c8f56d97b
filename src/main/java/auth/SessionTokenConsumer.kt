/*
 * Turns a fetched auth session into user info and passes it on. When the identity id resolves, it
 * fills a UserInfo with the user pool tokens and passes the access token to
 * FetchAuthSessionCoroutine.fetchAuthSession along with every callback. When it fails, it reports
 * the identity error through onFailed. Errors raised inside accept itself go to onError on the
 * main dispatcher.
 */
package auth

import android.content.Context
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.BelvirixSconnUserAccountResponse

class SessionTokenConsumer(
    private val context: Context,
    private val onFailed: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onSuccess: (UserInfo, BelvirixSconnUserAccountResponse?) -> Unit
) : Consumer<AuthSession> {

    override fun accept(value: AuthSession) {
        try {
            val session = value as AWSCognitoAuthSession
            when (session.identityIdResult.type) {
                AuthSessionResult.Type.SUCCESS -> {
                    val tokens = session.userPoolTokensResult.value
                    // UserInfo serves as a token holder here: userId gets the id token, email gets
                    // the access token and name gets the refresh token.
                    val sessionHolder = UserInfo().apply {
                        userId = tokens?.idToken
                        email = tokens?.accessToken
                        name = tokens?.refreshToken
                    }

                    // The elvis branch runs whenever this let expression is null. That happens
                    // when there is no access token, or if fetchAuthSession itself returns null.
                    sessionHolder.email?.let { token ->
                        FetchAuthSessionCoroutine.fetchAuthSession(
                            context = context,
                            email = token,
                            onError = onError,
                            onSuccess = onSuccess,
                            sessionHolder = sessionHolder,
                            onFailed = onFailed
                        )
                    } ?: CoroutineScope(Dispatchers.Main).launch {
                        onError("user not found")
                    }
                }

                AuthSessionResult.Type.FAILURE -> {
                    val message = session.identityIdResult.error?.localizedMessage
                        ?: "IdentityId not found"
                    // Unlike the onError paths, this call runs on whatever thread Amplify calls
                    // accept on, not on the main dispatcher.
                    onFailed(message)
                }

                else -> Unit
            }
        } catch (e: Exception) {
            // Every exception from the block ends up here with the same message. That includes a
            // session that is not an AWSCognitoAuthSession and anything thrown synchronously by
            // fetchAuthSession.
            CoroutineScope(Dispatchers.Main).launch {
                onError("session is null")
            }
        }
    }
}
