package app.mainui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.cloudsync.FeatureFlags
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import com.belvirix.flexcilnote.MainActivity

/**
 * Syncs the library after a change, when an account is connected. Unless [forced], the
 * Wi-Fi-only setting holds the sync back off Wi-Fi; it is then marked as pending.
 */
class SyncCoroutine(private val activity: MainActivity, private val forced: Boolean) {
    suspend fun run() {
        if (!FeatureFlags.isCloudEnabled()) return
        val wifiOnly = AppSettings.syncSettings.autoSyncBehavior == SyncSettings.AutoSyncBehavior.ONLY_WIFI.value
        if (!forced && wifiOnly && !isOnWifi()) {
            FeatureFlags.isSyncPending = true
            return
        }
        FeatureFlags.requestSync(activity, "auto", emptyList<String>(), emptyList<String>(), activity.syncCallback, null)
    }

    private fun isOnWifi(): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
