/*
 * Starts the clear-all-annotations job when processing completes. It shows a progress message,
 * then hands the open document's pages to a WritingViewRunnable, or hides the progress at once
 * when there is no document or page list.
 */
package app.share

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import kotlin.jvm.internal.Ref

class ClearAllAnnotationsListener(
    private val activity: WritingViewActivity
) : ProcessingResultListener {

    override fun onDismiss() {
    }

    override fun onStart() {
    }

    override fun onComplete() {
        WritingViewActivity.showProgress(this.activity, R.string.side_annotation_delete_annotation_all)

        var pageList: List<DocumentPage>? = null
        val pdfSession = this.activity.writingFragment?.pdfDocument

        if (pdfSession != null) {
            pageList = pdfSession.pages
        }

        if (pdfSession == null || pageList == null) {
            WritingViewActivity.hideProgress(this.activity)
        } else {
            // The fresh counter starts at 0, and the page count becomes the total shown in each
            // progress message.
            this.activity.window.decorView.post(
                WritingViewRunnable(pageList, Ref.IntRef(), this.activity, pageList.size)
            )
        }
    }

}
