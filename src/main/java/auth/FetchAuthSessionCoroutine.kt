package auth

import android.content.Context
import app.education2.UserAccountSuspendLambda
import response.UserAccountResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FetchAuthSessionCoroutine {
    /**
     * Loads the user's account on an IO coroutine and passes sessionHolder back with it.
     */
    fun fetchAuthSession(
        context: Context,
        email: String,
        onFailed: (String) -> Unit,
        onSuccess: (UserInfo, UserAccountResponse) -> Unit,
        sessionHolder: UserInfo,
        onError: (String) -> Unit
    ) {
        // The null argument is passed as given; the three callbacks handle error, account data and
        // message results.
        val suspendCoroutine = UserAccountSuspendLambda(
            context,
            email,
            null,
            ErrorForwarder(onError),
            UserInfoCallback(onFailed, onSuccess, sessionHolder),
            MessageForwarder(onFailed)
        )

        // The scope is created per call and never cancelled, so the work outlives the caller.
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch(block = suspendCoroutine)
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
        private val onSuccess: (UserInfo, UserAccountResponse) -> Unit,
        private val sessionHolder: UserInfo
    ) : Function1<UserAccountResponse, Unit> {
        override fun invoke(userAccountInfo: UserAccountResponse) {
            // A response whose message is exactly "Error" counts as failure, and that string is
            // forwarded to onFailed.
            if (userAccountInfo.message == "Error") {
                onFailed(userAccountInfo.message)
            } else {
                onSuccess(sessionHolder, userAccountInfo)
            }
        }
    }

    class MessageForwarder(
        private val onFailed: (String) -> Unit
    ) : Function2<String, Int, Unit> {
        /**
         * The numeric code is dropped; only the message reaches onFailed.
         */
        override fun invoke(msg: String, code: Int) {
            onFailed(msg)
        }
    }
}
