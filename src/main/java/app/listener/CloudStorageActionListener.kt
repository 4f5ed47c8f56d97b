package app.listener

import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout

/**
 * The host's side of the sync settings: what the settings screen asks of it for the cloud
 * account (set with SettingLayout.setCloudStorageActionListener).
 */
interface CloudStorageActionListener {
    /**
     * Auto sync is limited to Wi-Fi and there is none: ask the user whether to sync anyway.
     * [onWantChange] runs when they agree (after auto sync is set to always), [onCancel] otherwise.
     */
    fun requestServiceChange(
        onWantChange: SettingSyncCloudLayout.AutoSyncRefreshAction,
        onCancel: SettingSyncCloudLayout.EmptyUnitAction
    )

    /** Connect a Drive account; [cloudServiceListener] is told when done, to redraw the panel. */
    fun connectCloudService(cloudServiceListener: SettingSyncCloudLayout.CloudActions.CloudConnectionCallback)

    /** Disconnect the Drive account, then run [completion], or [failed] if it could not be done. */
    fun refreshCloudAccount(completion: () -> Unit, failed: () -> Unit)
}
