package app.education2

import app.mainui.AccountDeleteResultCallback
import app.mainui.DeleteAccountCallback
import app.mainui.SignOutCallback
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads stored auth and, when complete, starts account deletion in the background.
 */
class SignInAuthInfoHandler(
    private val context: MainActivity,
    private val onNoAuthInfo: SignOutCallback,
    private val onNoIdToken: DeleteAccountCallback,
    private val onSignInSuccess: AccountDeleteResultCallback
    ) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Missing auth info or missing user id reports through onNoAuthInfo and starts no request.
        EduClient.loadAuthInfo(context)?.let { authInfo ->
            authInfo.userId?.let { idToken ->
                val accessToken = authInfo.sessionToken?.let { String(it.toCharArray()) }
                // The coroutine scope is not kept, so the launched request cannot be cancelled
                // from here.
                CoroutineScope(Dispatchers.IO).launch  {
                    deleteUserAccountTask(
                        idToken,
                        onNoIdToken,
                        context,
                        onNoAuthInfo,
                        accessToken,
                        onSignInSuccess
                        )
                }
            } ?: onNoAuthInfo("idToken is null")
        } ?: onNoAuthInfo("authInfo is null")
    }
}
