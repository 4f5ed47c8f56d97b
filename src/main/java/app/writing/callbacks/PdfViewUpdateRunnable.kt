/*
 * Runs a deferred view update. Mode 0 notifies the view listener and mode 1 refreshes the page
 * views. Any other mode prepares the annotation managers and refreshes every displayed page in the
 * activity's document state.
 */
package app.writing.callbacks

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PdfViewUpdateRunnable(val pdfView: AnnotationPDFView, val mode: Int) : Runnable {
    override fun run() {
        val mode = mode
        val pdfView = pdfView
        when (mode) {
            0 -> {
                pdfView.pdfViewListener?.onViewUpdated()
            }
            1 -> {
                pdfView.updatePageViews("updatePageViewMode") // 리프레시
            }
            else -> {
                // 뷰가 수정되었다.(화면에 표시된 PageView를 업데트한다.)
                pdfView.prepareAnnotationManagers()

                val displayPageIndexes = pdfView.getDisplayPageIndexes()
                // With no displayed pages, both ends fall back to the current page, so the range
                // holds just that page.
                val firstIndex = displayPageIndexes.firstOrNull() ?: pdfView.currentPage
                val endIndex = displayPageIndexes.lastOrNull() ?: pdfView.currentPage

                // Navigation is reported only for a non-popup note, and only when the view's
                // context is a WritingViewActivity.
                if(!pdfView._isPopupNote) {
                    val activity = pdfView.context as? WritingViewActivity
                    val documentState = activity?.documentState
                    documentState?.navigateToPage(firstIndex, endIndex, true, true, false)
                }

                for(pageIndex in firstIndex..endIndex) {
                    val pageKey = pdfView.pdfDocumentItem?.getPageKey(pageIndex)
                    // Pages without a key are skipped.
                    if(pageKey != null) {
                        val activity = pdfView.context as? WritingViewActivity
                        val documentState = activity?.documentState
                        documentState?.refreshPage(pageKey)
                    }
                }
            }
        }
    }
}
