package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Shows a page of the document the main view already holds; with reset the view's pages are
 * drawn again first.
 */
class DocumentPageOpener(
    private val fragment: WritingFragment,
    private val docKey: String,
    private val page: Int?,
    private val reset: Boolean
) : Runnable {
    override fun run() {
        val pdfView = fragment.pdfView ?: return
        // The view may have moved to another document since this was posted.
        if (pdfView.getCurDocumentKey() != docKey) return
        if (reset) {
            pdfView.refreshView()
        }
        page?.let { pdfView.goToPage(it, false) }
    }
}
