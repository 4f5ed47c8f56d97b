/*
 * Runnable that applies a stored position to a view container, with type choosing the container
 * and the action: open a sticker picker, scroll a grid and post a follow-up, select a search
 * result's item, or smooth-scroll the document tabs. The target must be the class its type
 * expects, or the cast throws.
 */
package app.sticker

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import app.listeners.DelayedActionRunnable
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.writingView.belradex.outline.SideNavigationRecyclerView
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout

class DelayedViewTask(
    val target: ViewGroup,
    val position: Int,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> (target as StickerNormalLayout).openStickerPicker(position)
            1 -> {
                val recyclerView = target as SideNavigationRecyclerView
                val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager
                if (gridLayoutManager != null) {
                    gridLayoutManager.scrollToPosition(position)
                    // Runs only when the layout manager is a GridLayoutManager; the follow-up
                    // action is posted 50 ms after the scroll request.
                    recyclerView.postDelayed(
                        DelayedActionRunnable(position, 5, gridLayoutManager),
                        50
                    )
                }
            }
            2 -> {
                val recyclerView = target as SearchContainerLayout
                // Marks nothing when that row is not currently laid out.
                recyclerView.layoutManager?.findViewByPosition(position)?.findViewById<View>(R.id.id_item_container)?.isSelected = true
            }
            else -> (target as DocTabListViewLayout).recyclerView?.smoothScrollToPosition(position)
        }
    }
}
