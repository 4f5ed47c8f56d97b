package app.mainui

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.MainActivity
import listener.FolderExportListener

/**
 * The folder export popup's confirm: the chosen items are packed into a .flex backup under the
 * name the popup shows, and [resultListener] hears how it ended.
 */
class FolderExportCallback(
    private val resultListener: ProcessingResultListener?,
    private val activity: MainActivity,
    private val fileItemKeys: List<String>
) : FolderExportListener {
    override fun onConfirmed(fileName: String?) {
        activity.backupDocuments(fileItemKeys.toSet(), fileName ?: "", resultListener)
    }
}
