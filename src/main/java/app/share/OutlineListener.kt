/*
 * When processing completes, removes the held outline from the current PDF document and notifies
 * the page renderer; start and dismiss do nothing.
 */
package app.share

import bookmark.Outline
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity

class OutlineListener(val activity: WritingViewActivity, val outline: Outline) : ProcessingResultListener {
    override fun onStart() {
    }

    override fun onDismiss() {
    }
    override fun onComplete() {
        // A missing fragment, PDF view or document ends the callback silently, with no renderer
        // notification.
        val fragment = this.activity.getWritingFragment() ?: return
        val pdfView = fragment.pdfView
        if (pdfView == null) {
            return
        }
        val struct = pdfView.getPdfDocumentItem()
        if (struct == null) {
            return
        }
        val removal = struct.removeOutline(this.outline, true)
        val holder = fragment.getActivityDataHolder()
        // The outline list is rebuilt without the removed outline.
        holder?.pageRenderer?.onSyncDone()
        if (removal != null) {
            // onSyncSkip runs only when removeOutline returned a result, after onSyncDone.
            holder?.pageRenderer?.onSyncSkip(removal)
        }
    }
}
