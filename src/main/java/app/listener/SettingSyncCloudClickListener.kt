/*
 * Handles the cloud sync settings buttons. Index 0 sets auto sync to ALWAYS and refreshes the
 * layout. Any other index asks the action listener to disconnect, passing one action for success
 * and one for error, both bound to the layout.
 */
package app.listener

import android.view.View
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout

class SettingSyncCloudClickListener(
    private val cloudLayout: SettingSyncCloudLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ALWAYS)
                cloudLayout.updateLayout()
            }
            else -> {
                // Without an action listener the disconnect tap has no effect.
                val actionListener = cloudLayout.actionListener
                if (actionListener != null) {
                    val successCallback = SettingSyncCloudLayout.CloudActions.RefreshCloudAccountAction(cloudLayout)
                    val errorCallback = SettingSyncCloudLayout.CloudActions.RefreshCloudAccountErrorAction(cloudLayout)
                    actionListener.onDisconnectRequested(successCallback, errorCallback)
                }
            }
        }
    }
}
