package app.mainui

import android.util.Log
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** After a login token refresh, success or not, the network banner is brought up to date. */
class TokenRefreshCallback(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(refreshed: Boolean) {
        activity.runOnUiThread { activity.observeNetworkState() }
    }
}

/** EduClient has already stored the new token with the account; this only records the change. */
object TokenUpdateCallback : (String) -> Unit {
    override fun invoke(newToken: String) {
        Log.d("MainActivity", "login token updated")
    }
}

/**
 * When the licence server no longer accepts the account's school, the account is signed out and
 * the user is asked to sign in again, on the main screen that is showing.
 */
object LimitUpdateCallback : (Boolean) -> Unit {
    override fun invoke(limited: Boolean) {
        if (!limited) return
        val activity = app.control.SessionHelper.activity as? MainActivity ?: return
        @Suppress("UNCHECKED_CAST")
        CoroutineScope(Dispatchers.Main).launch(
            block = SupportedDomainReloginCoroutine(activity, null) as suspend CoroutineScope.() -> Unit
        )
    }
}
