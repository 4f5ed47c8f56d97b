/*
 * Runs a deferred page action. Mode 0 redoes the last undone change on the page. Any other mode
 * acts only when the page's key is among the pending annotations: it updates that page's pending
 * thumbnail and then loads the page image once.
 */
package app.writing.callbacks

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PdfViewPageRunnable(val pdfView: AnnotationPDFView, val pageIndex: Int, val mode: Int) : Runnable {
    override fun run() {
        val mode = mode
        val pageIndex = pageIndex
        val pdfView = pdfView
        when (mode) {
            0 -> {
                pdfView.redo(pageIndex)
            }
            else -> {
                val pageModel = pdfView.getPageModel(pageIndex)
                if (pageModel != null && pdfView.pendingAnnotations.contains(pageModel.pageKey)) {
                    AnnotationPDFView.PendingThumbnailUpdater(pdfView, pageIndex, pageModel).update()

                    pdfView.loadPageImageOnce(pageIndex)
                }
            }
        }

    }
}
