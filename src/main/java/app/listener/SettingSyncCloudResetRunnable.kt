/*
 * Work posted for the cloud sync layout. Index 0 starts a forced sync when the layout's context is
 * a WritingHost, passing a callback adapter bound to the layout; otherwise it does nothing. Any
 * other index clears the isSyncing flag.
 */
package app.listener

import app.cloudsync.WritingHost
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout

class SettingSyncCloudResetRunnable(
    private val cloudLayout: SettingSyncCloudLayout,
    private val index: Int
) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                val host = cloudLayout.context as? WritingHost
                if (host != null) {
                    val callback = SettingSyncCloudLayout.SyncCallbackAdapter(cloudLayout)
                    host.startSync("forcedSync", true, callback)
                }
            }
            else -> {
                cloudLayout.isSyncing = false
            }
        }
    }
}
