package app.mainui

import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import com.belvirix.flexcilnote.MainActivity

/**
 * After a restore: takes the restore overlay down, shows the restored library on the main screen
 * and the completion message, then syncs it like any other change ([forced] as for [SyncCoroutine]).
 */
class RestoreCoroutine(private val activity: MainActivity, private val forced: Boolean) {
    suspend fun run() {
        activity.isRestoring = false
        activity.restoreFinished = true
        activity.hideProgress()
        DocumentManager.saveDocumentList(true)
        (activity.currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, false)
        activity.updateToolbarForMode()
        ActionRunnable(activity, ActionRunnable.ACTION_ID_SHOW_RESTORE_TOAST).run()
        SyncCoroutine(activity, forced).run()
    }
}
