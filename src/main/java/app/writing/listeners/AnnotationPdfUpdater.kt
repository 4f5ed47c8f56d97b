package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment
import writing.blink.AnnotationBlink

/** Brings the annotation's page on screen in the main view and then blinks the annotation. */
class AnnotationPdfUpdater(
    private val fragment: WritingFragment,
    private val pageIndex: Int,
    private val annotationKey: String,
    private val blink: AnnotationBlink
) : Runnable {
    override fun run() {
        val pdfView = fragment.pdfView ?: return
        pdfView.goToPage(pageIndex, false)
        // The blink is measured after the page move, so it is placed on the page as now shown.
        pdfView.post {
            blink.prepare()
            blink.perform()
        }
    }
}
