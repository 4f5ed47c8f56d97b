package app.mainui

import app.control.DrawingResources
import app.listener.CloudStorageActionListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import com.belvirix.flexcilnote.ui.slideup.connectGoogleDrive

/**
 * The sync settings' cloud-account requests, carried out by the main screen: the ask before
 * syncing without Wi-Fi, connecting Google Drive and disconnecting it.
 */
class CloudSyncPromptCallbacks(private val activity: MainActivity) : CloudStorageActionListener {

    /** Confirming switches auto sync to "always" and runs [onWantChange]; cancelling runs [onCancel]. */
    override fun requestServiceChange(
        onWantChange: SettingSyncCloudLayout.AutoSyncRefreshAction,
        onCancel: SettingSyncCloudLayout.EmptyUnitAction
    ) {
        activity.showConfirmPopupWithResId(
            R.string.cloudsync_popupprocess_use_mobile_data_title,
            R.string.cloudsync_popupprocess_use_mobile_data_msg,
            null,
            R.string.cloudsync_popup_confirm_continue_action_text,
            DrawingResources.selectedColorArgb,
            null,
            SyncCloudCallback(onCancel, onWantChange)
        )
    }

    /** The panel is redrawn once the connect attempt ends, whether it worked or not. */
    override fun connectCloudService(cloudServiceListener: SettingSyncCloudLayout.CloudActions.CloudConnectionCallback) {
        activity.connectGoogleDrive(object : SettingSyncCloudLayout.ActionCallback {
            override fun onResult() {
                cloudServiceListener.onCloudSyncDone()
            }
        })
    }

    /** Disconnecting asks first (keep or reset the synced data); [failed] runs when cancelled. */
    override fun refreshCloudAccount(completion: () -> Unit, failed: () -> Unit) {
        MainActivity.launchWithCallbacks(activity, completion, failed)
    }
}
