/*
 * Deferred UI actions selected by actionType. Each branch casts target to the type it needs and
 * uses position as a row index or, in case 1, a width. Three branches flash a row with an 1800 ms
 * color fade, one resizes the controller and two delete a fragment item. A target that does not
 * match its actionType throws ClassCastException, and values above 5 do nothing.
 */
package app.listeners

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.control.ViewMetrics
import app.callbacks2.ViewColorFadeAnimation
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemRecyclerView
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.OutlineRecyclerView

class DelayedActionRunnable(
    private val position: Int,
    private val actionType: Int,
    private val target: Any
) : Runnable {

    override fun run() {
        when (actionType) {
            0 -> {
                // findViewByPosition gives null for a row that is not laid out, and a non-grid
                // layout manager gives null from the safe cast; either way the blink is skipped.
                val recyclerView = target as AudioItemRecyclerView
                val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                val view = (layoutManager?.findViewByPosition(position))
                view?.let {
                    ViewColorFadeAnimation(it, ViewMetrics.blinkFillColor).apply {
                        duration = 1800L
                        it.startAnimation(this)
                    }
                }
            }
            1 -> {
                val controller = target as AudioPlayController
                // Here position is a width in pixels, not an index; with null layoutParams only
                // requestLayout runs.
                controller.layoutParams?.width = position
                controller.requestLayout()
            }
            2 -> {
                val fragment = target as AnnotationSidemenuFragment
                // The delete flag differs by branch: false here, true for bookmarks.
                fragment.deleteItem(position, false)
            }
            3 -> {
                val fragment = target as SideBookmarkFragment
                fragment.executeDeleteItem(position, true)
            }
            4 -> {
                val recyclerView = target as OutlineRecyclerView
                val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                val view = (layoutManager?.findViewByPosition(position))
                view?.let {
                    ViewColorFadeAnimation(it, ViewMetrics.blinkFillColor).apply {
                        duration = 1800L
                        it.startAnimation(this)
                    }
                }
            }
            5 -> {
                // Here target is the layout manager itself with a hard cast, so a non-grid manager
                // throws instead of skipping as cases 0 and 4 do.
                val layoutManager = target as GridLayoutManager
                layoutManager.findViewByPosition(position)?.let { view ->
                    ViewColorFadeAnimation(view, ViewMetrics.blinkFillColor).apply {
                        duration = 1800L
                        view.startAnimation(this)
                    }
                }
            }
        }
    }
}
