/*
 * Runs a deferred page action on the PDF view. Mode 0 undoes the last change on the given page,
 * and any other mode rebuilds that page's screen cache.
 */
package app.writing.callbacks

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PdfViewDelayedRunnable(val pdfView: AnnotationPDFView, val pageIndex: Int, val mode: Int) : Runnable {
    override fun run() {
        val pageIndex = pageIndex
        val pdfView = pdfView
        when (mode) {
            0 -> {
                pdfView.undo(pageIndex)
            }
            else -> {
                pdfView.makeScreenCache(pageIndex, true, false, "onPostDrawing3")
            }
        }
    }
}
