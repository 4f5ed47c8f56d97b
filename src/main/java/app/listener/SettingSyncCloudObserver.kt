package app.listener

import app.cloudsync.SyncListener
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout

/** Redraws the sync settings panel when a Drive account is connected or disconnected. */
class SettingSyncCloudObserver(private val layout: SettingSyncCloudLayout) : SyncListener {
    override fun onSyncStart() {
        layout.updateCloudAccountUI()
    }

    override fun onSyncStop() {
        layout.updateCloudAccountUI()
    }
}
