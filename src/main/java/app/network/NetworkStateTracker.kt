/*
 * Tracks how long the device has gone without a usable network and persists that state per
 * signed-in account. load restores the fields from an app-private JSON file, checkConnection
 * advances the state from what ConnectivityManager reports and calls saveToFile after each change,
 * and state or getConnectionStatus read the result. Offline time counts from disconnectedTime, set
 * at the first offline check and cleared on reconnect, so escalation to the caution and expired
 * states happens only across repeated calls. Without load first, an offline check starts from NONE
 * and its save overwrites any stored disconnection.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import app.education2.EduClient
import com.belvirix.flexcilnote.UiThreadResultCallback
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.StringWriter

class NetworkStateTracker {
    @Expose
    @SerializedName(value = "disconnectedTime")
    private var disconnectedTime: Long? = null
    @Expose
    @SerializedName(value = "lastPermissionUpdateTime")
    private var lastPermissionUpdateTime: Long? = null

    @Expose
    @SerializedName(value = "appConnectionStatus")
    private var connectionStatus: Int = SconnState.NONE.value

    object FileNameBuilder {
        /**
         * Returns null when there is no session token or encoding fails, so saveToFile writes
         * nothing and load falls back to a fresh state.
         */
        fun buildFileName(context: Context): String? {
            try {
                val ts = EduClient.loadAuthInfo(context)?.sessionToken ?: return null
                val bytes = String.format("FLXEDU_%s", ts).toByteArray(Charsets.UTF_8)
                // URL-safe, unwrapped and unpadded so the result can be used as a file name
                val encoded = Base64.encode(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                return String(encoded, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }

    /**
     * Only Wi-Fi, cellular or Ethernet transports count as connected. The listener gets true on
     * every normal return whatever the state, so callers read the outcome through state().
     */
    fun checkConnection(
         context: Context,
         listener: UiThreadResultCallback
     ) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var dt: Long?
        var timeElapsed: Long

        val isNetworkConnected = manager.activeNetwork?.let { network ->
            manager.getNetworkCapabilities(network)
        }?.let { caps ->
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } == true

        if (isNetworkConnected) {
            // Already active, no state change needed
            if (connectionStatus == SconnState.ACTIVE.value) {
                listener.onSuccess(true)
                return
            }
            // Reconnecting clears the offline start time, so a later disconnection counts from
            // zero.
            connectionStatus = SconnState.ACTIVE.value
            disconnectedTime = null
            saveToFile(context)
        } else {
            when (connectionStatus) {
                SconnState.NONE.value,
                SconnState.DISCONNECTED.value -> {
                    dt = disconnectedTime
                    // The first offline check only starts the clock and marks DISCONNECTED.
                    if (dt == null) {
                        connectionStatus = SconnState.DISCONNECTED.value
                        disconnectedTime = System.currentTimeMillis()
                        saveToFile(context)
                    } else {
                        // Offline for 4 days gives about 345,600,000 ms, above the 3-day limit but
                        // not the 7-day one, so the state becomes caution; after 8 days it goes
                        // straight to expired.
                        timeElapsed = System.currentTimeMillis() - dt
                        // 7 days in ms = 604,800,000
                        if (timeElapsed > 604_800_000L) {
                            connectionStatus = SconnState.EXPIRED_CONTENT_DUETO_DISCONNECTED.value
                            saveToFile(context)
                        } else {
                            // 3 days in ms = 259,200,000
                            if (timeElapsed > 259_200_000L) {
                                connectionStatus = SconnState.EXPIRE_CAUSTION_DUETO_DISCONNECTED.value
                                saveToFile(context)
                            }
                        }
                    }
                }
                SconnState.ACTIVE.value -> {
                    connectionStatus = SconnState.DISCONNECTED.value
                    disconnectedTime = System.currentTimeMillis()
                    saveToFile(context)
                }
                SconnState.EXPIRE_CAUSTION_DUETO_DISCONNECTED.value -> {
                    dt = disconnectedTime
                    // A caution state without a start time is escalated to expired at once.
                    if (dt == null || System.currentTimeMillis() - dt > 604_800_000L) {
                        connectionStatus = SconnState.EXPIRED_CONTENT_DUETO_DISCONNECTED.value
                        saveToFile(context)
                    }
                }
                else -> {
                    // Already EXPIRED_CONTENT_DUETO_DISCONNECTED, no state change needed
                }
            }
        }

        listener.onSuccess(true)
    }

    fun state(): Int = connectionStatus

    /**
     * Reads back what [saveToFile] stored for the signed-in account (nothing stored: a fresh
     * state); with a [listener] the connection is then checked at once.
     */
    fun load(context: Context, listener: UiThreadResultCallback? = null) {
        // A missing file or any read or parse error gives a fresh NONE state with both times
        // cleared.
        val stored = try {
            FileNameBuilder.buildFileName(context)?.let { name ->
                context.openFileInput(name).use { Gson().fromJson(it.reader(Charsets.UTF_8), NetworkStateTracker::class.java) }
            }
        } catch (e: Exception) {
            null
        }
        disconnectedTime = stored?.disconnectedTime
        lastPermissionUpdateTime = stored?.lastPermissionUpdateTime
        connectionStatus = stored?.connectionStatus ?: SconnState.NONE.value
        listener?.let { checkConnection(context, it) }
    }

    fun getConnectionStatus(): Int {
        return connectionStatus
    }

    /**
     * Serializes the whole tracker with Gson and overwrites the account's private file; it returns
     * without writing when the JSON is empty or no file name can be built. Exceptions from the
     * write are logged, rethrown and then printed by the outer catch, so they do not reach the
     * caller.
     */
    fun saveToFile(context: Context) {
        var fileName: String
        val gson = Gson()
        val stringWriter = StringWriter()

        try {
            gson.toJson(this, stringWriter)
            stringWriter.flush()
            stringWriter.close()
            val json = stringWriter.toString()

            if (json.isEmpty()) return

            try {
                fileName = FileNameBuilder.buildFileName(context) ?: return
                if (fileName.isEmpty()) return

                context.openFileOutput(fileName, Context.MODE_PRIVATE).use { fos ->
                    fos.write(json.toByteArray(Charsets.UTF_8))
                }
            } catch (t: Throwable) {
                Log.e("ERR", "SAVE_FOR_PR")
                throw t
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
