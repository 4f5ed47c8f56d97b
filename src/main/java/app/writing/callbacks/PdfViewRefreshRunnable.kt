/*
 * Runs a deferred refresh on the PDF view. Mode 0 runs the queued PDF tasks, and any other mode
 * just invalidates the view.
 */
package app.writing.callbacks

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PdfViewRefreshRunnable(val pdfView: AnnotationPDFView, val mode: Int) : Runnable {
    override fun run() {
        val mode = mode
        val pdfView = pdfView
        when (mode) {
            0 -> {
                // While the view is scrolling, dragging or animating, queued tasks stay in place
                // for a later run.
                if(pdfView.isScrolling || pdfView.isDragging2 || pdfView.animationManager.isRunning) {
                    // 스크롤링인 경우 대기
                } else {
                    val pdfTaskHandler = pdfView.pdfTaskHandler
                    val taskMap = pdfTaskHandler?.taskMap
                    if(pdfTaskHandler != null && taskMap != null && taskMap.isEmpty() == false) {
                        val handlerPdfView = pdfTaskHandler.pdfView
                        // Tasks run only when the handler's view is not busy and the handler is
                        // not paused. The map is cleared after they run, so each queued batch runs
                        // once.
                        if(!handlerPdfView.isBusy && !pdfTaskHandler.isPaused) {
                            handlerPdfView.runPendingTasks()
                            taskMap.clear()
                        }
                    }
                }
            }
            else -> {
                pdfView.invalidate()
            }
        }
    }
}
