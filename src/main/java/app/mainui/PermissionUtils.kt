package app.mainui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Network checks made before a sync starts. */
object PermissionUtils {

    /** A sync may run only over Wi-Fi, cellular or Ethernet; other transports count as offline. */
    fun isGranted(context: Context): Boolean {
        val caps = activeCapabilities(context) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    fun isWifiConnected(context: Context): Boolean =
        activeCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    private fun activeCapabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return null
        return manager.getNetworkCapabilities(network)
    }
}
