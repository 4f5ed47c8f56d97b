/*
 * Ignores the Boolean it receives and loads stored auth info for the activity. When both the info
 * and its userId exist, it starts deleteUserAccountTask on an IO coroutine.
 */
package app.education2

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignInAuthInfoHandler(
    private val activity: MainActivity,
    private val withdrawalAction: (String) -> Unit,
    private val requestAction: (String) -> Unit,
    private val finishAction: (Boolean) -> Unit
    ) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Missing auth info or missing user id reports through withdrawalAction and starts no request.
        EduClient.loadAuthInfo(activity)?.let { authInfo ->
            authInfo.userId?.let { idToken ->
                val accessToken = authInfo.sessionToken?.let { String(it.toCharArray()) }
                CoroutineScope(Dispatchers.IO).launch  {
                    // Arguments go in by position: userId as accessToken, requestAction as
                    // onFailure, withdrawalAction as onError, the copied sessionToken (possibly
                    // null) as email, and finishAction as onSuccess.
                    deleteUserAccountTask(
                        idToken,
                        requestAction,
                        activity,
                        withdrawalAction,
                        accessToken,
                        finishAction
                        )
                }
            } ?: withdrawalAction("idToken is null")
        } ?: withdrawalAction("authInfo is null")
    }
}
