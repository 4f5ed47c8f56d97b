/*
 * Each public constructor fixes a kind and packs its arguments into the shared fields in its own
 * order. run switches on the kind and casts the fields back, so each field's type depends on which
 * constructor built the object.
 */
package app.share

import app.share.SideMenuPageActions.PageRemovalCallback
import android.util.SizeF
import android.widget.Toast
import app.pagestore.PageModel
import app.belradex.ScrollGuard
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One runnable for four jobs, chosen by kind: 0 clears all annotations, 1 collects object keys, 2
 * duplicates a page, 3 updates a thumbnail.
 */
internal class WritingViewRunnable : Runnable {

    /**
     * kind selects the branch in run; any value other than 0, 1 or 2 runs the thumbnail branch.
     */
    private val kind: Int
    /**
     * target, key and extra change type with the kind (target is the activity for kinds 0 to 2 but
     * a SizeF for kind 3), so a cast in run throws ClassCastException if a kind and its fields do
     * not match.
     */
    private val target: Any?
    private val index: Int
    private val key: Any?
    private val extra: Any?

    constructor(activity: WritingViewActivity, docKey: String, pageIndex: Int, listener: ScrollGuard) : this(2, activity, pageIndex, docKey, listener)

    constructor(activity: WritingViewActivity, pageIndex: Int, pageKey: String, documentKey: String?) : this(1, activity, pageIndex, pageKey, documentKey)

    /**
     * The arguments are reordered: the size goes to target, the view to key and the page model to
     * extra.
     */
    constructor(annotationPdfView: AnnotationPDFView, pageIndex: Int, pageModel: PageModel?, thumbnailSize: SizeF) : this(3, thumbnailSize, pageIndex, annotationPdfView, pageModel)

    /**
     * index holds the page count used as the total in progress messages, key holds the page list,
     * and extra holds the shared counter.
     */
    constructor(pages: List<*>, clearIndex: Ref.IntRef, activity: WritingViewActivity, pageCount: Int) : this(0, activity, pageCount, pages, clearIndex)

    private constructor(kind: Int, target: Any?, index: Int, key: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
        this.index = index
        this.key = key
        this.extra = extra
    }

    override fun run() {
        when (this.kind) {

            0 -> {
                val list = this.key as List<DocumentPage>
                val clearIndex = this.extra as Ref.IntRef
                val activity = this.target as WritingViewActivity

                // Because the counter is a shared Ref.IntRef, a caller that starts it at 0 finds
                // it equal to the page count after the loop.
                for (page in list) {
                    // Each launched message keeps its own page number, e.g. "2 of 3" for the
                    // second of three pages.
                    val currentIndex = clearIndex.element + 1
                    clearIndex.element = currentIndex

                    // Each message is built on the main dispatcher from a format resource, using
                    // the captured number and, as the total, index.
                    CoroutineScope(Dispatchers.Main).launch {
                        val fmtText = activity.getResources().getString(R.string.clear_all_annotations_processing_fmt)
                        val message = String.format(fmtText, currentIndex, index)

                        activity.updateProgressMessage(message)
                    }
                }

                // After the loop, masking annotations are cleared with false, a confirmation toast
                // is shown and the progress is hidden.
                activity.writingFragment?.clearMaskingAnnotations(false)

                Toast.makeText(
                    activity,
                    R.string.toast_msg_clear_all_annotations_deleted,
                    Toast.LENGTH_SHORT
                ).show()

                WritingViewActivity.hideProgress(activity)
            }

            1 -> {
                // index is the page index passed together with the page key and the nullable
                // document key; afterward the page index is rebuilt and the progress hidden.
                val collectCase = this.target as WritingViewActivity
                val pageKey = this.key as String
                val documentKey = this.extra as String?

                collectCase.writingFragment?.collectObjectKeys(this.index, pageKey, documentKey)

                collectCase.pageAnnotationManager.rebuildPageIndex()

                WritingViewActivity.hideProgress(collectCase)
            }

            // The page's duplication (WritingViewActivity.removePage) is followed at once by a
            // view update.
            2 -> {
                val removalPageKey = this.target as WritingViewActivity
                val removalTargetKey = this.key as String
                val listener = this.extra as ScrollGuard

                // The constructor's docKey arrives here as the key passed to removePage, along
                // with a PageRemovalCallback built from the same activity, key and ScrollGuard.
                removalPageKey.removePage(
                    removalTargetKey,
                    this.index,
                    PageRemovalCallback(removalPageKey, removalTargetKey, listener)
                )

                WritingViewActivity.updateDocumentViews(removalPageKey)
            }

            else -> {
                val pdfView = this.key as AnnotationPDFView
                val pageModel = this.extra as PageModel?
                val size = this.target as SizeF

                // The page rect and bitmap are read only for the page at index; when pageModel is
                // null, no thumbnail is updated.
                val pageRect = pdfView.getPageRect(this.index)

                pageModel?.updateThumbnail(pdfView.getPageBitmap(this.index), size, pageRect)
            }
        }
    }

}
