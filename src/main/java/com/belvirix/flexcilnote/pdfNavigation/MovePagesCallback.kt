/*
 * Follows the progress of a page move through scroll-listener events and keeps the navigation
 * layout in step. Each progress event posts a formatted message on the main thread. Completion
 * removes the selected pages from the source document, prunes orphan outlines of its open session,
 * reopens the document, gathers the affected keys and reloads the layout. Dismissal only reports
 * the held keys as the selection and reloads.
 */
package com.belvirix.flexcilnote.pdfNavigation

import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import app.document.core.DocumentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.pdf.session.PdfDocumentSession
import app.callbacks2.ScrollListener
import app.braronor.callbacks.PdfPageMovingInfo

class MovePagesCallback(
    private val layout: PDFPagesNavigationLayout,
    private val pageKeys: MutableList<String>,
    private val documentKey: String,
    private val sourceDocument: PdfPageMovingInfo,
    private val sourceInfo: PdfDocumentSession,
    private val targetInfo: DocumentInfo,
    private val targetKey: String,
    private val insertIndex: Int
) : ScrollListener {

    override fun onScrolled(page: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            // targetKey is passed as the format string, which receives the 1-based page number and
            // insertIndex.
            MovePagesProcessingSuspend(page, insertIndex, layout, targetKey)
        }
    }

    override fun onComplete() {
        val list = ArrayList<String>()
        // Removes the pages chosen in sourceDocument from documentKey; keys reported back land in
        // list for the merge below.
        DocumentManager.removePages(documentKey, sourceDocument.selectedPageKeys, list, true)
        val renteTro = DocumentManager.findDocumentSession(documentKey)
        // With no open session for the document, no outline pruning happens.
        renteTro?.pruneOrphanOutlines()

        val actionListener = layout.pageActionListener
        actionListener?.onDocumentOpened(documentKey)
        val sourceKey = this.sourceInfo.getDocKey()
        // pageKeys is the caller's list and grows here: the source key and the target key are
        // always appended, even if already present, while keys from the removal are added only
        // once.
        this.pageKeys.add(sourceKey)
        this.pageKeys.add(targetInfo.getKey())
        // Add the keys reported by the removal that are not yet in the list
        for (key in list) {
            if (!this.pageKeys.contains(key)) {
                this.pageKeys.add(key)
            }
        }
        // The refresh is launched after the key bookkeeping, so the reload runs on the main thread
        // once the removal has returned.
        CoroutineScope(Dispatchers.Main).launch {
            MovePagesCompletedSuspend(layout)
        }
    }

    override fun onDismiss() {
        val actionListener = layout.pageActionListener
        actionListener?.onPagesSelected(pageKeys)
        CoroutineScope(Dispatchers.Main).launch {
            MovePagesFailedSuspend(layout)
        }
    }
}
