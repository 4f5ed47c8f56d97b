/*
 * Bundles four deferred page actions behind one Runnable: updating and reloading a page, clearing
 * all maskings with progress messages, moving dragged pages, and opening a document at an
 * annotation. The constructors pick the mode and store their arguments in the shared target,
 * pageIndex, data and extra slots. run() casts each slot back to the type its mode expects, so a
 * slot of the wrong type throws a ClassCastException.
 */
package app.share

import android.widget.Toast
import app.audio.AudioPlayer
import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import app.braronor.callbacks.PdfPageMovingInfo
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WritingActionRunnable private constructor(
    private val mode: Int,
    private val target: Any?,
    private val pageIndex: Int,
    private val data: Any?,
    private val extra: Any?
) : Runnable {

    constructor(
        pageIndex: Int,
        movingInfo: PdfPageMovingInfo,
        nav: PDFPagesNavigationLayout,
        draggingSrcDocumentKey: String
    ) : this(2, movingInfo, pageIndex, draggingSrcDocumentKey, nav)

    /**
     * Here the caller chooses the mode: 0 selects the page update, and any value other than 1 or 2
     * opens at an annotation, which needs a WritingFragment target and a String extra.
     */
    constructor(
        target: Any?,
        data: String,
        pageIndex: Int,
        extra: Any?,
        mode: Int
    ) : this(mode, target, pageIndex, data, extra)

    /**
     * The page count travels in the pageIndex slot and becomes the total shown in each progress
     * message.
     */
    constructor(
        pages: List<*>,
        counter: Ref.IntRef,
        activity: WritingViewActivity,
        pageCount: Int
    ) : this(1, activity, pageCount, pages, counter)

    override fun run() {
        when (mode) {
            // update a page of the document and reload it
            0 -> {
                val activity = target as WritingViewActivity
                val mgr = DocumentManager
                val fileKey = data as String
                val callback = extra as ProcessingResultListener?
                if (mgr.updatePage(pageIndex, activity, fileKey) != null) {
                    val keys = arrayListOf(fileKey)
                    activity.reloadDocuments(keys, null)
                    callback?.onComplete()
                }
                WritingViewActivity.onPageUpdateFinished(activity)
            }
            // clear all maskings and report the progress
            1 -> {
                val pages = data as List<*>
                val counter = extra as Ref.IntRef
                val activity = target as WritingViewActivity
                for (page in pages) {
                    // The counter belongs to the caller, so counting continues from its current
                    // value; starting at 0 with two pages and a count of 2 gives messages for (1,
                    // 2) and (2, 2).
                    counter.element++
                    val current = counter.element
                    // Dispatchers.Main queues each update instead of running it inline.
                    CoroutineScope(Dispatchers.Main).launch {
                        val title = activity.resources.getString(R.string.clear_all_masking_processing_fmt)
                        val msg = java.lang.String.format(title, current, pageIndex)
                        activity.updateProgressMessage(msg)
                    }
                }
                activity.writingFragment?.clearMaskingAnnotations(true)
                Toast.makeText(activity, R.string.toast_msg_clear_all_masking_deleted, Toast.LENGTH_SHORT).show()
                WritingViewActivity.hideProgress(activity)
            }
            // move the dragged pages and refresh the navigation
            2 -> {
                val movingInfo = target as PdfPageMovingInfo
                val nav = extra as PDFPagesNavigationLayout
                val targetFileKey = data as String
                val changedFileKeys = ArrayList<String>()
                DocumentManager.movePages(movingInfo, pageIndex, changedFileKeys)
                nav.reloadPages()
                // The target's key is added after movePages has filled the list, and the
                // navigation is reloaded before the listener receives the changed keys.
                changedFileKeys.add(targetFileKey)
                val listener = nav.pageActionListener
                listener?.onPagesSelected(changedFileKeys)
                nav.onPageListChanged()
            }
            // open the document at the page of an annotation
            else -> {
                val fragment = target as WritingFragment
                val fileKey = data as String
                val annotationKey = extra as String
                AudioPlayer.ready = true
                fragment.openDocumentByKey(fileKey, pageIndex, annotationKey, false)
            }
        }
    }
}
