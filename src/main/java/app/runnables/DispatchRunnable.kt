package app.runnables

import app.document.core.DocumentManager
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

/**
 * Page work the page grid posts after showing its progress message, so the message is drawn
 * before the work starts. Mode 3 inserts a blank page into [docKey] at [pageIndex].
 */
class DispatchRunnable(
    private val nav: PDFPagesNavigationLayout,
    private val docKey: String,
    private val pageIndex: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            3 -> {
                // The grid names its document by file item; pages go in by document key.
                val documentKey = DocumentManager.findFileItem(docKey, true)?.getDocumentKey() ?: docKey
                DocumentManager.insertBlankPage(pageIndex, nav.context, documentKey)
                nav.reloadPages()
                // The host hears of the changed document, which also ends the progress message.
                nav.pageActionListener?.onPagesSelected(arrayListOf(docKey))
                nav.onPageListChanged()
            }
        }
    }
}
