/*
 * Opens a page, given by file item key and page key, in either the main PDF view or the popup note
 * view. The page key is resolved to an index in the file item's document. If the fragment, file
 * item, document or page is missing, run() returns without doing anything.
 */
package app.share

import app.document.core.DocumentManager
import com.belvirix.flexcilnote.activities.WritingViewActivity

class OpenPageRunnable(
    private val activity: WritingViewActivity,
    private val fileItemKey: String,
    private val pageKey: String,
    private val popupMode: Boolean
) : Runnable {

    override fun run() {
        val frag = activity.writingFragment ?: return
        DocumentManager?.let {
            val fileItem = it.getFileItem(fileItemKey, true)
            val doc = fileItem?.document ?: return@let
            // Negative indexes are treated as a missing page and dropped.
            DocumentManager?.findPdfDocument(doc.getDocumentKey())?.getPageIndex(pageKey)?.takeIf { it >= 0 }?.let { index ->
                if (!popupMode) {
                    // go to the page if the document is already open, otherwise open it
                    if (frag.pdfView?.getCurFileItemKey() == fileItemKey) {
                        frag.goToPageWithSelection(index, true, false)
                    } else {
                        frag.openDocumentByKey(doc.getDocumentKey(), index, null, false)
                    }
                } else {
                    val popupPdf = frag.getPopupNotePdfView()
                    // In popup mode the popup view jumps directly when it already shows this file
                    // item; otherwise the popup container shows the page by document key.
                    if (popupPdf?.getCurFileItemKey() == fileItemKey) {
                        frag.getPopupNotePdfView()?.goToPage(index, true)
                    } else {
                        frag.popupNoteContainer?.showPage(index, doc.getDocumentKey())
                    }
                }
            }
        }
    }
}
