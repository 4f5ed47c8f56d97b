package app.mainui

import app.documents.DocumentsFragment
import com.belvirix.flexcilnote.MainActivity

/** Opens a just-created note in the editor; a note that could not be created opens nothing. */
class OpenDocumentTask(
    private val activity: MainActivity,
    private val documentKey: String?
) : Runnable {
    override fun run() {
        val key = documentKey ?: return
        activity.openDocument(key, null) {
            (activity.currentFragment as? DocumentsFragment)?.adapter?.notifyDataSetChanged()
        }
    }
}
