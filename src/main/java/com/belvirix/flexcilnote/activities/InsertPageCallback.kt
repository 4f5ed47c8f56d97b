/*
 * Wraps a ProcessingResultListener so that, on completion, the named page is removed from the
 * document and the activity reloads the affected pages. Start and dismiss events pass straight
 * through.
 */
package com.belvirix.flexcilnote.activities

import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import app.fileitem.FileItem

class InsertPageCallback(
    private val callback: ProcessingResultListener?,
    private val documentKey: String,
    private val pageName: String,
    private val activity: WritingViewActivity,
    private val targetName: String,
    private val targetIndex: Int
) : ProcessingResultListener {
    override fun onStart() {
        callback?.onStart()
    }

    override fun onComplete() {
        // A missing file item or document ends the call without notifying the wrapped callback.
        val fileItem: FileItem = DocumentManager.getFileItem(documentKey, true) ?: return
        val document = fileItem.getDocument() ?: return
        // This key, read from the document, is used for every later call instead of the
        // constructor key.
        val documentKey = document.getDocumentKey()

        val pageNames = arrayListOf(pageName)
        val removedPageNameList = ArrayList<String>()
        val isRemoved = DocumentManager.removePages(documentKey, pageNames, removedPageNameList, false)

        // If removal fails, the wrapped callback never gets onComplete.
        if (isRemoved) {
            if (removedPageNameList.isNotEmpty()) {
                activity.reloadPages(removedPageNameList, null)
            }
            // Outline cleanup runs after removal and before the target page reload.
            DocumentManager.getOutlineStore(documentKey)
                ?.pruneOrphanOutlines()
            val targetNames = arrayListOf(targetName)
            activity.reloadPages(targetNames, targetIndex)
            callback?.onComplete()
        }
    }

    override fun onDismiss() {
        callback?.onDismiss()
    }
}
