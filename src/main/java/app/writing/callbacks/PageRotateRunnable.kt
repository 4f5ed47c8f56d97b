package app.writing.callbacks

import android.os.Handler
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

/**
 * Ends a page rotation done in the background, on the main looper: the rotated pages are drawn
 * again, the view is no longer rotating, and the completion runs.
 */
class PageRotateRunnable(
    private val pdfView: AnnotationPDFView,
    private val onCompletion: () -> Unit,
    private val pageIndexes: List<Int>,
    private val handler: Handler
) : Runnable {
    override fun run() {
        handler.removeCallbacks(this)
        pageIndexes.forEach { pdfView.makeScreenCache(it, true, false, "pageRotate") }
        pdfView.isRotating = false
        onCompletion()
    }
}
