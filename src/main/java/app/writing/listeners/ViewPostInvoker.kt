package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * The completion of a page rotation: the pages on screen are drawn again before the caller's
 * completion runs.
 */
class ViewPostInvoker(
    private val fragment: WritingFragment,
    private val onPageRotateCompletion: () -> Unit
) : () -> Unit {
    override fun invoke() {
        fragment.pdfView?.refreshView()
        fragment.getPopupNotePdfView()?.refreshView()
        onPageRotateCompletion()
    }
}
