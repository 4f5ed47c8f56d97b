/*
 * Dispatches on kind to one of four unrelated UI actions, casting target to the type that kind
 * expects. The actions are resetting a course's download status, showing a toast, flashing a
 * bookmark cell, and starting a rename on an outline entry. The meaning of position differs by
 * kind.
 */
package app.click

import android.widget.Toast
import app.callbacks2.ViewColorFadeAnimation
import app.control.ViewMetrics
import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.writingView.belradex.bookmark.BookmarkRecyclerView
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment

class ViewActionRunnable(
    private val position: Int,
    private val kind: Int,
    private val target: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The category comes from selectedCategoryIndex as it is when the runnable runs,
                // not when it was posted.
                val layout = target as DMCCourseListLayout
                layout.courseListItemAdapter.updateDownloadStatus(
                    layout.selectedCategoryIndex,
                    position,
                    MyCourseListResponse.Category.Course.DownloadStatus.NONE
                )
            }
            1 -> {
                val layout = target as BelvirixEduEmailVerifyLayout
                // Here position is a string resource id, which Toast.makeText resolves to text.
                Toast.makeText(layout.context, position, Toast.LENGTH_SHORT).show()
            }
            2 -> {
                val view = target as BookmarkRecyclerView
                val layoutManager = view.layoutManager
                // Only a GridLayoutManager can locate the cell. With any other manager, or when
                // the item at that position is not laid out, nothing flashes.
                val linkedLayoutManager = if (layoutManager is androidx.recyclerview.widget.GridLayoutManager) layoutManager else null
                val targetView = linkedLayoutManager?.findViewByPosition(position)
                if (targetView != null) {
                    val fadeOut = ViewColorFadeAnimation(targetView, ViewMetrics.blinkFillColor)
                    // The highlight animation runs for 1800 ms.
                    fadeOut.duration = 1800L
                    targetView.startAnimation(fadeOut)
                }
            }
            else -> {
                // Every kind other than 0, 1 and 2 ends up here and needs a SideOutlineFragment as
                // target.
                val fragment = target as SideOutlineFragment
                fragment.executeRenameMenu(position, true)
            }
        }
    }
}
