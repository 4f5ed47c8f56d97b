/*
 * Completes a page move on the pages layout when processing finishes. Start and dismiss do
 * nothing.
 */
package app.braronor.callbacks

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import kotlin.jvm.internal.Ref

class MoveCompletionCallback(
    private val pagesNavigationLayout: PDFPagesNavigationLayout,
    private val movingInfo: PdfPageMovingInfo,
    private val movedPageKey: String,
    private val destPageKeysSizeBeforeMoving: Ref.IntRef
) : ProcessingResultListener {

    override fun onStart() {}

    override fun onComplete() {
        // The size is read from the shared IntRef at completion time. It reflects whatever value
        // was stored there by then, not the value when this callback was built.
        pagesNavigationLayout.completeMovingPages(movingInfo, movedPageKey, destPageKeysSizeBeforeMoving.element)
    }

    override fun onDismiss() {}
}
