package app.mainui

import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import com.belvirix.flexcilnote.MainActivity

/**
 * After a restore: shows the restored library on the main screen, then syncs it like any other
 * change ([forced] as for [SyncCoroutine]).
 */
class RestoreCoroutine(private val activity: MainActivity, private val forced: Boolean) {
    suspend fun run() {
        activity.isRestoring = false
        DocumentManager.saveDocumentList(true)
        (activity.currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, false)
        activity.updateToolbarForMode()
        SyncCoroutine(activity, forced).run()
    }
}
