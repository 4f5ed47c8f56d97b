/*
 * Clears every masking annotation of the open document behind a progress display once processing
 * has finished. onComplete shows the progress and then queues the work on the activity's decor
 * view, so it runs on the UI thread. That queued work posts one progress message per page, clears
 * the maskings, shows a toast and hides the progress. onStart and onDismiss do nothing.
 */
package app.share

import android.widget.Toast
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClearMaskingCallback(private val activity: WritingViewActivity) : ProcessingResultListener {

    override fun onStart() {}

    override fun onComplete() {
        WritingViewActivity.showProgress(activity, R.string.side_annotation_delete_masking_all)
        val pdfDoc = activity.writingFragment?.getPdfDocument()
        val pages = pdfDoc?.pages
        // Without a document or page list nothing is cleared, and the progress shown above is
        // hidden at once.
        if (pdfDoc != null && pages != null) {
            var processedCount = Ref.IntRef()
            val count = pages.size
            activity.window.decorView.post {
                val w = activity
                for (page in pages) {
                    // Each launched coroutine uses the count taken for the page it was started for.
                    processedCount.element++
                    val current = processedCount.element
                    // progress text is updated on the main thread
                    CoroutineScope(Dispatchers.Main.immediate).launch {
                        val title = w.resources.getString(R.string.clear_all_masking_processing_fmt)
                        // With three pages the messages are formatted with (1, 3), then (2, 3),
                        // then (3, 3).
                        val msg = java.lang.String.format(title, current, count)
                        w.updateProgressMessage(msg)
                    }
                }
                w.writingFragment?.clearMaskingAnnotations(true)
                Toast.makeText(w, R.string.toast_msg_clear_all_masking_deleted, Toast.LENGTH_SHORT).show()
                WritingViewActivity.hideProgress(w)
            }
        } else {
            WritingViewActivity.hideProgress(activity)
        }
    }

    override fun onDismiss() {}
}
