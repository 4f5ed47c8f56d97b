package app.share

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref

/**
 * Listener for clearing all annotations. On completion it hands every page of the open document to
 * [AnnotationRefreshTask]; without an open document it only refreshes the activity.
 */
internal class ClearAllObjectsListener(private val activity: WritingViewActivity) :
    ProcessingResultListener {
    override fun onStart() {
        // Intentionally empty — this task only does work on completion.
    }

    override fun onComplete() {
        // The caution-titled UI update goes out before any document check, so it is shown even
        // with no document open.
        WritingViewActivity.postUiUpdate(
            activity,
            R.string.clear_all_annotations_caustion_title,
        )
        val fragment = activity.writingFragment
        val doc = fragment?.getPdfDocument()
        val pages = doc?.pages
        // Without a document or its pages, there is nothing to clear, so only the activity
        // refreshes.
        if (doc == null || pages == null) {
            WritingViewActivity.refreshOnUi(activity)
            return
        }
        val key = doc.getDocKey()
        // Starts at 0 and the task increments it before each toast, so progress reads 1 of N on
        // the first page.
        val progress = Ref.IntRef()
        val objTotal = pages.size
        // View.post runs the task on the UI thread.
        activity.window.decorView.post(
            AnnotationRefreshTask(docState = doc, activity = activity, annotations = pages, pageIndex = progress, documentKey = key, annotationCount = objTotal)
        )
    }

    override fun onDismiss() {
        // Intentionally empty.
    }
}
