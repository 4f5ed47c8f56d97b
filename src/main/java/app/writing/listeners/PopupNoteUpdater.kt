package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * After a page was added by scrolling past either end of the popup note, the popup note view
 * shows the document again, at the new page.
 */
class PopupNoteUpdater(
    private val docKey: String,
    private val pageKey: String?,
    private val fragment: WritingFragment,
    private val direction: Int
) : Runnable {
    override fun run() {
        val pdfView = fragment.getPopupNotePdfView() ?: return
        if (pdfView.curDocumentKey != docKey) return
        pdfView.refreshView()
        val index = pageKey?.let { pdfView.pdfDocumentItem?.indexOfPageKey(it) } ?: -1
        // Without the new page's key, the end scrolled past is shown.
        val target = if (index >= 0) index else if (direction <= 0) 0 else pdfView.pageCounts - 1
        pdfView.goToPage(target.coerceAtLeast(0), false)
    }
}
