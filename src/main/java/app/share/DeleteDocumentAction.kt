/*
 * Deletes one attachment of a document: it removes the file under the user cache, drops the key
 * from the activity's attachments, refreshes the document views and reports completion to the
 * activity's current processing listener.
 */
package app.share

import app.document.core.DocumentManager
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.activities.WritingViewActivity
import java.io.File

class DeleteDocumentAction(
    private val activity: WritingViewActivity,
    private val documentKey: String
) : (String) -> Unit {
    override fun invoke(imagePdfAttachmentKey: String) {
        // For documentKey "d1" and key "k", the path is userCachePath + "/Documents/d1/k" followed
        // by DocumentManager.attachmentFileSuffix.
        val documentsPath = java.lang.String.format("%s/%s", StoragePaths.userCachePath, "Documents")
        val basePath = java.lang.String.format("%s/%s", documentsPath, documentKey)
        val subPath = imagePdfAttachmentKey + DocumentManager.attachmentFileSuffix
        val delFilePath = java.lang.String.format("%s/%s", basePath, subPath)
        val delFile = File(delFilePath)
        if (delFile.exists()) {
            delFile.delete()
        }

        this.activity.deleteAttachments(arrayListOf(imagePdfAttachmentKey), null)
        WritingViewActivity.updateDocumentViews(this.activity)
        val listener = this.activity.processingResultListener
        if (listener != null) {
            listener.onComplete()
        }
    }
}
