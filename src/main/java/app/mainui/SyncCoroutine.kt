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
        if (!forced && waitsForWifi(activity)) {
            FeatureFlags.isSyncPending = true
            return
        }
        FeatureFlags.requestSync(activity, "auto", emptyList<String>(), emptyList<String>(), activity.syncCallback, null)
    }

    companion object {
        /** Whether the Wi-Fi-only setting holds a sync back on [context]'s current network. */
        fun waitsForWifi(context: Context): Boolean {
            val wifiOnly = AppSettings.syncSettings.autoSyncBehavior == SyncSettings.AutoSyncBehavior.ONLY_WIFI.value
            return wifiOnly && !isOnWifi(context)
        }

        private fun isOnWifi(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }
}
