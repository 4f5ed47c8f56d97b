/*
 * Handles cloud sync option buttons, where index 0 restricts auto sync to Wi-Fi and refreshes the
 * layout. Any other index launches a register-result task when u_2.g is true. Otherwise it starts
 * a sync request guarded by the layout's isSyncing flag, which a delayed
 * SettingSyncCloudResetRunnable with index 1 clears.
 */
package app.listener

import android.view.View
import androidx.appcompat.app.u_2
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingSyncCloudOptionClickListener(
    private val cloudLayout: SettingSyncCloudLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ONLY_WIFI)
                cloudLayout.updateLayout()
            }
            else -> {
                if (u_2.g) {
                    // A new scope on Dispatchers.Main is built for each tap, so the task runs on
                    // the main thread.
                    CoroutineScope(Dispatchers.Main).launch(
                        block = SettingSyncCloudLayout.CloudActions.RegisterResultListenerTask(cloudLayout, null)
                    )
                } else {
                    // Ignore repeated taps until the flag is cleared after 1.5 seconds
                    if (!cloudLayout.isSyncing) {
                        cloudLayout.isSyncing = true
                        // The reset is posted before the request, so the flag clears after 1500 ms
                        // even when no action listener is set.
                        cloudLayout.postDelayed(SettingSyncCloudResetRunnable(cloudLayout, 1), 1500)
                        val actionListener = cloudLayout.actionListener
                        if (actionListener != null) {
                            val successCallback = SettingSyncCloudLayout.CloudActions.CloudConnectionCallback(cloudLayout)
                            actionListener.onSyncRequested(successCallback)
                        }
                    }
                }
            }
        }
    }
}
