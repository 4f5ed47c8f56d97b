/*
 * Looks up the user account for an email on an IO-dispatcher coroutine through
 * UserAccountSuspendLambda, and adapts its three callbacks to the caller's handlers.
 * ErrorForwarder passes its message to onError, MessageForwarder passes its message to onFailed,
 * and UserInfoCallback chooses between onFailed and onSuccess from the response. The sessionHolder
 * is never read here; it is only handed back through onSuccess together with the account data.
 */
package auth

import android.content.Context
import app.education2.UserAccountSuspendLambda
import response.BelvirixSconnUserAccountResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FetchAuthSessionCoroutine {
    fun fetchAuthSession(
        context: Context,
        email: String,
        onFailed: (String) -> Unit,
        onSuccess: (UserInfo, BelvirixSconnUserAccountResponse?) -> Unit,
        sessionHolder: UserInfo,
        onError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // An empty body goes to onError; request failures and account data go to onFailed and
            // onSuccess.
            UserAccountSuspendLambda(
                context,
                email,
                ErrorForwarder(onError),
                MessageForwarder(onFailed),
                UserInfoCallback(onFailed, onSuccess, sessionHolder)
            )
        }
    }

    class ErrorForwarder(
        private val onError: (String) -> Unit
    ) : Function1<String, Unit> {
        override fun invoke(msg: String) {
            onError(msg)
        }
    }

    class UserInfoCallback(
        private val onFailed: (String) -> Unit,
        private val onSuccess: (UserInfo, BelvirixSconnUserAccountResponse?) -> Unit,
        private val sessionHolder: UserInfo
    ) : Function1<BelvirixSconnUserAccountResponse, Unit> {
        override fun invoke(userAccountInfo: BelvirixSconnUserAccountResponse) {
            // Only an exact "Error" message counts as a failure; any other text, or a null
            // message, sends the response to onSuccess.
            if (userAccountInfo.message == "Error") {
                onFailed(userAccountInfo.message ?: "Error")
            } else {
                onSuccess(sessionHolder, userAccountInfo)
            }
        }
    }

    class MessageForwarder(
        private val onFailed: (String) -> Unit
    ) : Function2<String, Int, Unit> {
        override fun invoke(msg: String, code: Int) {
            // The integer code is dropped, so only the text reaches onFailed.
            onFailed(msg)
        }
    }
}
