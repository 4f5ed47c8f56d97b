/*
 * A Runnable that holds up to three untyped values, a count and a mode; what the values mean
 * changes with the mode. Mode 0 calls collectPageDocs with a PageDeleteCallback and then starts
 * the launch task. Mode 1 stores a selected key in the cached view state and opens a document in a
 * writing fragment. Mode 2 moves dragged pages and reports the documents involved as edited. The
 * secondary constructors fix the argument order for modes 1 and 2, and run casts the fields back,
 * so a mode paired with the wrong arguments fails with a ClassCastException.
 */
package app.share

import app.share.SideMenuPageActions.PageRemovalCallback as PageDeleteCallback
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.WritingFragment
import app.document.core.DocumentManager
import app.braronor.callbacks.PdfPageMovingInfo
import app.settings.ViewStateCache
import app.belradex.ScrollGuard
import app.popup.listener.SideNavigationFragment

class TaskRunnable(
    private val first: Any?,
    private val second: Any?,
    private val count: Int,
    private val third: Any?,
    private val mode: Int
) : Runnable {

    /**
     * Mode 2 layout: itemKey goes into second, priority into count and the fragment into third.
     */
    constructor(moveInfo: PdfPageMovingInfo, priority: Int, fragment: SideNavigationFragment, itemKey: String) : this(moveInfo, itemKey, priority, fragment, 2)
    /**
     * Mode 1 layout: the keys are swapped, with outlineKey stored first and docKey second, which
     * matches the casts in run.
     */
    constructor(docKey: String, outlineKey: String, fragment: WritingFragment, priority: Int) : this(outlineKey, docKey, priority, fragment, 1)

    override fun run() {
        when (this.mode) {
            0 -> {
                val activity = this.first as WritingViewActivity
                val docKey = this.second as String
                val guard = this.third as ScrollGuard
                activity.collectPageDocs(docKey, this.count, PageDeleteCallback(activity, docKey, guard))
                WritingViewActivity.startLaunchTask(activity)
            }
            1 -> {
                val docKey = this.second as String
                val orderKey = this.first as String?
                val fragment = this.third as WritingFragment
                // findState is called with false; when no state is found, the key is dropped, but
                // the document still opens with count as its second argument.
                val state = ViewStateCache.findState(docKey, false)
                if (state != null) {
                    state.selectedKey = orderKey
                }
                fragment.openDocumentByKey(docKey, this.count, null, false)
            }
            2 -> {
                val moveInfo = this.first as PdfPageMovingInfo
                val fragment = this.third as SideNavigationFragment
                val docKey = this.second as String
                val affectedIds = ArrayList<String>()
                DocumentManager.moveDraggedItems(moveInfo, this.count, affectedIds)
                // When the fragment's context is not a WritingViewActivity, the move still
                // happens, but no edit is reported.
                val activity = fragment.getContext() as? WritingViewActivity
                if (activity != null) {
                    // docKey and the source keys filled in by the move are reported as edited.
                    val keys = arrayListOf(docKey)
                    // Example: docKey A with affectedIds [B, A, C] gives keys [A, B, C], so A
                    // appears once and first.
                    affectedIds.filterTo(keys) { it != docKey }
                    activity.handleEditedDocuments(keys, null)
                }
            }
            else -> {
                // Modes above 2 were the shrinker's merge of the datatransport uploader's retry
                // step; it needs that library's internals and stands in TaskRunnableLibraryParts.kt,
                // out of the build.
            }
        }
    }
}
