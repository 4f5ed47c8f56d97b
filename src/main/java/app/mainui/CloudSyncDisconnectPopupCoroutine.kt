/*
 * Drives the confirmation flow for disconnecting cloud sync. show() opens a modal popup offering
 * to keep or reset local data, and each choice opens a second confirm popup. Confirming it clears
 * the cloud account and reports the disconnect to FeatureFlags before calling onConfirmed. The
 * reset path also empties in-memory document state, deletes the local Documents folder and reloads
 * the document list. Dismissal and the confirm popup's onStart go to
 * MainActivity.onDisconnectConfirmCanceled, while the first popup's cancel calls onCancelled
 * directly.
 */
package app.mainui

import android.util.SizeF
import android.view.ViewGroup
import app.callbacks2.ProcessingResultListener
import app.cloudsync.FeatureFlags
import app.document.core.DocumentManager
import app.drawing.model.StoragePaths
import app.pagestore.PageCacheManager
import app.pdf.session.CacheRegistry
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.sync.CloudSyncDisconnectConfirmPopupLayout
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloudSyncDisconnectPopupCoroutine(
    private val activity: MainActivity,
    private val onConfirmed: () -> Unit,
    private val onCancelled: () -> Unit
) {
    fun show() {
        val w = activity.resources.getDimension(R.dimen.cloudsync_disconnect_confirm_popup_width)
        val h = activity.resources.getDimension(R.dimen.cloudsync_disconnect_confirm_popup_height)
        val sizePx = SizeF(w, h)

        val layout: ViewGroup? = activity.getModalPopupView(R.layout.modal_cloud_sync_disconnect_confirm_popup_layout)
        // If the modal layout is null or not the expected popup type, nothing is shown and neither
        // callback fires.
        val view = layout as? CloudSyncDisconnectConfirmPopupLayout ?: return

        view.listener = (object : CloudSyncDisconnectConfirmPopupLayout.Listener {
            override fun onKeepData() {
                // Each choice launches its follow-up popup on the Main dispatcher in a new,
                // unretained scope instead of calling it inline.
                CoroutineScope(Dispatchers.Main).launch {
                    keepDataPopup(activity, onConfirmed, onCancelled)
                }
            }

            override fun onResetData() {
                CoroutineScope(Dispatchers.Main).launch {
                    resetDataPopup(activity, onConfirmed, onCancelled)
                }
            }

            override fun onCancel() {
                onCancelled()
            }
        })

        activity.showModalPopup(view, sizePx)
    }

    /**
     * Second-step confirmation for keeping data; resetDataPopup mirrors it with a different
     * message and completion action.
     */
    private fun keepDataPopup(
        activity: MainActivity,
        onConfirmed: () -> Unit,
        onCancelled: () -> Unit
    ) {
        activity.showConfirmPopupWithResId(
            R.string.setting_disconnect_popup_cloud_storage_title,
            R.string.setting_disconnect_confirm_popup_keep_data,
            null,
            R.string.cloudsync_popup_confirm_continue_action_text,
            null,
            null,
            object : ProcessingResultListener {
                // onStart is handled exactly like onDismiss, so only onComplete goes on to finish
                // the disconnect.
                override fun onStart() {
                    MainActivity.onDisconnectConfirmCanceled(activity, onConfirmed, onCancelled)
                }

                override fun onComplete() {
                    CoroutineScope(Dispatchers.Main).launch {
                        completeKeepData(activity, onConfirmed)
                    }
                }

                override fun onDismiss() {
                    MainActivity.onDisconnectConfirmCanceled(activity, onConfirmed, onCancelled)
                }
            }
        )
    }

    private fun resetDataPopup(
        activity: MainActivity,
        onConfirmed: () -> Unit,
        onCancelled: () -> Unit
    ) {
        activity.showConfirmPopupWithResId(
            R.string.setting_disconnect_popup_cloud_storage_title,
            R.string.setting_disconnect_confirm_popup_reset_data,
            null,
            R.string.cloudsync_popup_confirm_continue_action_text,
            null,
            null,
            object : ProcessingResultListener {
                override fun onStart() {
                    MainActivity.onDisconnectConfirmCanceled(activity, onConfirmed, onCancelled)
                }

                override fun onComplete() {
                    CoroutineScope(Dispatchers.Main).launch {
                        completeResetData(activity, onConfirmed)
                    }
                }

                override fun onDismiss() {
                    MainActivity.onDisconnectConfirmCanceled(activity, onConfirmed, onCancelled)
                }
            }
        )
    }

    /**
     * Keeps local documents: only the account is cleared and the disconnect reported before
     * onConfirmed runs.
     */
    private fun completeKeepData(
        activity: MainActivity,
        onConfirmed: () -> Unit
    ) {
        val sync = FeatureFlags.cloudProvider
        sync.clearAccount(activity)
        // The empty lambdas discard both result callbacks of onCloudDisconnected.
        FeatureFlags.onCloudDisconnected(activity, {}, { _, _ -> })
        onConfirmed()
    }

    /**
     * Performs the same disconnect as completeKeepData, then wipes local documents.
     */
    private fun completeResetData(
        activity: MainActivity,
        onConfirmed: () -> Unit
    ) {
        val sync = FeatureFlags.cloudProvider
        sync.clearAccount(activity)
        FeatureFlags.onCloudDisconnected(activity, {}, { _, _ -> })

        // In-memory sessions, page caches and the document list are cleared before the files are
        // deleted.
        DocumentManager.clearCachedDocuments()
        PageCacheManager.clearAll(true)
        CacheRegistry.documentList.clear()

        // Only the Documents subfolder of userFilesPath is removed, and a missing folder is simply
        // skipped.
        val docDir = "${StoragePaths.userFilesPath}/Documents"
        val docDirFile = File(docDir)
        if (docDirFile.exists()) {
            docDirFile.deleteRecursively()
        }

        // After deletion the list is reloaded, then the shown fragment, if any, refreshes its
        // floating button state before confirmation is reported.
        DocumentManager.loadDocumentList(false)
        activity.currentFragment?.onFabStateRefreshed()
        onConfirmed()
    }
}
