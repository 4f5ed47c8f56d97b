package app.writing.listeners

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

/**
 * Deferred work on one page view. Mode 0 follows a text box editor being attached: the pages'
 * annotations are drawn again, so the text box under edit is not shown twice.
 */
class PdfViewTask(private val pdfView: AnnotationPDFView, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> pdfView.clearAnnotationCaches()
            else -> pdfView.refreshView()
        }
    }
}
