/*
 * Shows the bookmark list and lets the user reorder entries by dragging them. A long press starts
 * a platform drag. Each drag-location event moves the edge auto-scroller and picks a `DropTarget`
 * from the pointer's position within a visible row. The drop then moves the entry within the
 * document holder's `namedDests`, writes that list as JSON to the document's bookmark directory,
 * and scrolls to the entry's new index. `isDragging`, `draggedPosition`, `dragPoint`, `dropTarget`
 * and `hasDropCandidate` carry the drag state from the long press to the drop. An optional popup
 * listener is told about the long press and is hidden or closed as the pointer moves.
 */
package com.belvirix.flexcilnote.writingView.belradex.bookmark

import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import androidx.activity.ValueUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click.ViewActionRunnable
import app.belradex.CardDragShadowBuilder
import app.belradex.DragListener
import app.writing.bookmark.DropTarget
import util.ListUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.java.AutoScroller
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import geometry.FileStorage
import bookmark.Bookmark as NamedDest
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import kotlin.math.max

class BookmarkRecyclerView(context: Context, attrs: AttributeSet?) : SwipeRecyclerView(context, attrs), BookmarkAdapter.OnBookmarkActionListener, AutoScroller.AutoScrollListener  {

    /**
     * Told about the long press, and asked to hide or close its popup depending on whether the
     * pointer is inside it.
     */
    private var longClickPopupListener: DragListener? = null

    /**
     * Set once a drop candidate has been highlighted during the drag, so the popup is hidden only
     * the first time; `clearDragHighlights` and `resetDragState` clear it.
     */
    var hasDropCandidate: Boolean = false

    var isDragging: Boolean = false
    /**
     * Adapter position of the row being dragged, or -1 when no drag is running.
     */
    var draggedPosition: Int = -1;
    /**
     * Row position plus a flag saying whether the drop goes below that row; it is reset to null on
     * every location event.
     */
    var dropTarget: DropTarget? = null

    var dragShadow: CardDragShadowBuilder? = null
    /**
     * Last pointer position in this view's coordinates; null outside a drag.
     */
    var dragPoint: PointF? = null

    fun setLongClickPopupListener(listener: DragListener?) {
        longClickPopupListener = listener
    }

    /**
     * Calls back into `scrollByEdge` while it is active.
     */
    val edgeScroller = AutoScroller(context, this)

    /**
     * While dragging, each callback scrolls by the given step and then re-evaluates the edge, so
     * scrolling continues only while the pointer stays near an edge; otherwise the scroller is
     * switched off.
     */
    override fun scrollByEdge(dx: Int, dy: Int) {
        if (isDragging) {
            scrollBy(dx, dy)
            updateEdgeScroll()
        } else {
            edgeScroller.active = false
        }
    }

    override fun onEdgeScrollStop() {}

    /**
     * Enables the swipe menu for every position.
     */
    override fun isSwipeItemMenuEnabled(position: Int): Boolean {
        return true
    }


    /**
     * When swipe menus are enabled, a bookmark opens only if a previously swiped row exists and is
     * fully closed to the right.
     */
    override fun onBookmarkOpen(bookmarkKey: String?) {

        if(isSwipeItemMenuEnabled()) {
            if(mOldSwipedLayout == null || !mOldSwipedLayout!!.isCompleteCloseRight()) return
        }

        if(bookmarkKey == null) return

        val wContext = context as? WritingViewActivity
        val audioRecordingState = wContext?.audioRecordingState
        // Returns when the activity or its recording state is missing; otherwise it jumps the
        // writing view to the bookmark's page.
        val pageIndex = audioRecordingState?.getPageIndex(bookmarkKey) ?: return
        (context as? WritingViewActivity)?.setFragmentPage(pageIndex, true, false)
    }


    /**
     * Only visible rows are reset here, and off-screen rows lose their highlight when they are
     * rebound. With nothing visible, both positions are `NO_POSITION`, so the single lookup at -1
     * finds no view.
     */
    fun clearDragHighlights() {
        (layoutManager as? GridLayoutManager)?.let { lm ->

            for (i in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()) {
                lm.findViewByPosition(i)?.setBackgroundResource(0)
            }
        }

        // Closes the popup only if it is showing and the last drag point lies inside it.
        longClickPopupListener?.let {
            if (it.isPopupShown() && it.isTouchInside(dragPoint)) it.onPopupClosed()
        }

        hasDropCandidate = false
    }

    /**
     * Leaves `dropTarget` and `dragPoint` untouched; `finishDrop` and `ACTION_DRAG_EXITED` clear
     * those.
     */
    fun resetDragState() {

        isDragging = false
        hasDropCandidate = false
        draggedPosition = -1
        dragShadow = null
    }

    /**
     * Starts a smooth scroll, then runs a `ViewActionRunnable` for the same position 150 ms later.
     */
    fun scrollToPositionDelayed(position: Int) {

        this.smoothScrollToPosition(position)

        val runnable = ViewActionRunnable(position, 2, this)
        postDelayed(runnable, 150)
    }

    /**
     * Picks an edge-scroll direction from the pointer's y position. Example: a row height of 80
     * gives a threshold of 40, so in a 600-px-tall view y = 570 (> 560) scrolls `UP` unless the
     * last row is fully visible, and y = 30 (< 40) scrolls `DOWN` unless the first row is fully
     * visible.
     */
    fun updateEdgeScroll() {
        val point = dragPoint ?: return
        val adapter = adapter ?: return

        // While the scroller is already running, a pointer inside the popup hides it.
        if (longClickPopupListener?.isPopupShown() == true && edgeScroller.active) {
            if (longClickPopupListener?.isTouchInside(dragPoint) == true) {
                longClickPopupListener?.onPopupHide()
            }
        }

        // No row under the pointer, or a row not yet laid out, means no scrolling decision is
        // made.
        val child = findChildViewUnder(point.x, point.y) ?: return
        if (getChildLayoutPosition(child) == RecyclerView.NO_POSITION) {
            return
        }

        // With `clipToPadding`, the visible band excludes the padding, so a row counts as fully
        // visible only inside it.
        val scrollTopMax = if (clipToPadding) {
            paddingTop
        } else {
            0
        }
        val scrollBottomMax = if (clipToPadding) {
            height - paddingBottom
        } else {
            height
        }

        // A first or last row that is not laid out has no holder and counts as not visible, which
        // allows scrolling toward it.
        val lastVH = findViewHolderForLayoutPosition(adapter.itemCount - 1)
        val isBottomVisible = (lastVH?.let {
            val bottom = it.itemView.bottom
            bottom <= scrollBottomMax
        } == true)
        val firstVH = findViewHolderForLayoutPosition(0)
        val isTopVisible = (firstVH?.let {
            val top = it.itemView.top
            top >= scrollTopMax
        } == true)


        val threshold = child.height / 2

        val scrollDirection = when {
            point.y > height - threshold && !isBottomVisible ->
                AutoScroller.ScrollDirection.UP

            point.y < threshold && !isTopVisible ->
                AutoScroller.ScrollDirection.DOWN

            else -> {
                edgeScroller.active = false
                return
            }
        }

        edgeScroller.scroll(scrollDirection)
    }

    /**
     * Starts a global platform drag with an empty plain-text clip and a tinted card shadow, marks
     * the pressed row, and records its position; returning true consumes the long press.
     */
    override fun onItemLongPress(position: Int, view: View): Boolean {

        // Falls back to white when no resources are available.
        val shadowColor = context.resources?.getColor(R.color.color_writing_sidemenu_bookmark_item_dragging_bg, null) ?: Color.WHITE
        dragShadow = CardDragShadowBuilder(view, shadowColor, false)

        val clipData = ClipData.newPlainText("flx_bookmark_drag", "")
        view.startDragAndDrop(clipData, dragShadow, null, View.DRAG_FLAG_GLOBAL)
        view.setBackgroundResource(R.color.color_side_item_long_select)

        draggedPosition = position
        isDragging = true

        longClickPopupListener?.onLongPress(position, view)

        return true
    }

    override fun onDragEvent(event: DragEvent?): Boolean {
        if (event == null) return false
        val point = PointF(event.x, event.y)
        when (event.action) {
            // Returning true for `ACTION_DRAG_STARTED` keeps this view receiving the rest of the
            // drag's events.
            DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED -> return true
            DragEvent.ACTION_DRAG_LOCATION -> {

                val x = point.x
                val y = point.y

                // Location events are ignored unless this list started the drag through
                // `onItemLongPress`.
                if (!isDragging) return true
                isDragging = true
                dragPoint = PointF(x, y)

                // Edge scrolling is only started here while the scroller is idle; once running,
                // `scrollByEdge` keeps re-checking it.
                if (y >= 0 && !edgeScroller.active)
                    updateEdgeScroll()

                dropTarget = null

                if (longClickPopupListener?.isPopupShown() == true) {

                    // With the pointer inside the popup, the method returns before any highlights
                    // change, leaving `dropTarget` null.
                    if (longClickPopupListener?.isTouchInside(dragPoint) == true) return true

                    longClickPopupListener?.onPopupHide()
                }

                val layoutManager = getLayoutManager() as? GridLayoutManager
                if (layoutManager != null) {
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()

                    var lastBottom = 0
                    // item above the drop line, marked at its bottom edge
                    var abovePosition = -1
                    // item below the drop line, marked at its top edge
                    var belowPosition = -1

                    // Visits every visible position from first to last, inclusive.
                    var i = first
                    while (true) {
                        if (i > last) break
                        val nextView = layoutManager.findViewByPosition(i)
                        if (nextView != null) {
                            val bound = Rect()
                            nextView.getHitRect(bound)
                            lastBottom = max(lastBottom, bound.bottom)

                            var isCandidate = false
                            // The top quarter of a row means the drop goes above it, the rest
                            // below. Example: top 100 and height 80 put the boundary at 120, so y
                            // = 110 targets above and y = 150 targets below. A side is skipped
                            // when its neighbour is the dragged row, since dropping there would
                            // leave the order unchanged.
                            if (draggedPosition != i && bound.contains(x.toInt(), y.toInt())) {
                                if ((bound.height() * 0.25f + bound.top.toFloat()) > y.toInt()) {
                                    val prevPos = i - 1
                                    if (prevPos != draggedPosition) {
                                        dropTarget = DropTarget(i, false)
                                        nextView.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_top)
                                        abovePosition = prevPos
                                        isCandidate = true
                                    }
                                } else {
                                    val nextPos = i + 1
                                    if (nextPos != draggedPosition) {
                                        dropTarget = DropTarget(i, true)
                                        nextView.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_bottom)
                                        belowPosition = nextPos
                                        isCandidate = true
                                    }
                                }
                            }
                            // Rows that are not candidates get the dragging colour if they hold
                            // the dragged entry, and no background otherwise.
                            if (!isCandidate) {
                                if (draggedPosition == i) nextView.setBackgroundResource(R.color.color_sidemenu_dragging_bg)
                                else nextView.setBackgroundResource(0)
                            }
                        }
                        if (i == last) break
                        i++
                    }

                    var highlighted = false

                    // The neighbour across the drop line gets the matching edge, so the line shows
                    // on both rows. Dropping above row 0 gives `abovePosition` -1, so nothing
                    // extra is highlighted and the popup is not hidden.
                    if (abovePosition >= 0) {
                        layoutManager.findViewByPosition(abovePosition)?.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_bottom)
                        highlighted = true
                    } else if (belowPosition >= 0) {
                        layoutManager.findViewByPosition(belowPosition)?.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_top)
                        highlighted = true
                    }

                    if (highlighted && !hasDropCandidate) {
                        longClickPopupListener?.onPopupHide()
                        hasDropCandidate = true
                    }

                    // If the pointer is below every row in the V0()..findLastVisibleItemPosition() range and no row was
                    // hit, the drop goes after the last row in that range.
                    if (dropTarget == null && lastBottom < y) {
                        val lastView = layoutManager.findViewByPosition(last) ?: return true
                        dropTarget = DropTarget(last, true)
                        lastView.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_bottom)
                        if (!hasDropCandidate) {
                            longClickPopupListener?.onPopupHide()
                            hasDropCandidate = true
                        }
                    }
                }

                // Redraws so the new backgrounds appear.
                invalidate()
                return true
            }
            // After `finishDrop`, both `ACTION_DROP` and `ACTION_DRAG_ENDED` fall through to
            // `resetDragState` below.
            DragEvent.ACTION_DROP -> finishDrop()
            DragEvent.ACTION_DRAG_ENDED -> {}

            // Clears the target, the point and the highlights; `isDragging` stays set, so location
            // handling resumes if the pointer comes back in.
            DragEvent.ACTION_DRAG_EXITED -> {
                dropTarget = null
                dragPoint = null
                clearDragHighlights()
                invalidate()
                return true
            }

            else -> {
                // Any other action is logged with its coordinates.
                ValueUtils.logFormatted(arrayOf<Any>(event.x, event.y), 2, "ACTION_ELSE - %f, %f", "format(...)", "Drag Bookmark")
                return true
            }
        }
        resetDragState()
        return true
    }

    private fun finishDrop() {
        clearDragHighlights()

        isDragging = false
        dragPoint = null

        // With no target, the drag ends without reordering, after highlights and `isDragging` are
        // already cleared.
        val dt = dropTarget ?: return
        val fromPosition = draggedPosition
        val toPosition = dt!!.position

        val mAdapter = (originAdapter as? BookmarkAdapter)?: return

        val wContext = mAdapter.context as? WritingViewActivity
        val audioRecordingState = wContext?.audioRecordingState
        val fragmentHolder = audioRecordingState?.getDocumentHolder()

        if(audioRecordingState == null || fragmentHolder == null) return

        // Both positions resolve through the recording state, and dropping an entry onto itself
        // does nothing.
        val src = audioRecordingState.getPageItem(fromPosition)?: return
        val baseItem = audioRecordingState.getPageItem(toPosition)?: return

        if(src == baseItem) return

        // `src` is removed first, so `baseItem` is looked up in the shortened list. Example:
        // moving A below C in [A,B,C,D] gives [B,C,D], finds C at 1 and inserts at 2, giving
        // [B,C,A,D]; moving D above B gives [A,B,C], finds B at 1 and inserts at 1, giving
        // [A,D,B,C].
        val list = fragmentHolder.namedDests
        if (list != null) {
            list.remove(src)
            val indexOf = list.indexOf(baseItem)
            list.add(if (dt.below) indexOf + 1 else indexOf, src)

            // Saving happens only if the document has a bookmark directory. Only `@Expose` fields
            // are serialized, and write errors are caught, so the reordered in-memory list stays
            // in effect either way.
            fragmentHolder.document?.getBookmarkDir()?.let { pagePath ->
                fragmentHolder.fileItem?.updateModifiedDate()

                val docKey = fragmentHolder.getDocKey()

                val gsonBuilder = GsonBuilder()
                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                val gson: Gson = gsonBuilder.create()
                try {
                    val fileOutputStream = FileStorage.openWriter(pagePath)
                    // The inner `finally` closes the writer even if serialization throws.
                    try {
                        gson.toJson(list, fileOutputStream)
                        fileOutputStream.flush()
                    } finally {
                        fileOutputStream.close()
                    }
                } catch (_: Exception) { }
            }
        }

        // A full refresh, because the moved row can change the index of every row between the old
        // and new positions.
        mAdapter.notifyDataSetChanged()
        mAdapter.selectedView?.isSelected = false

        // The moved entry's new index is found by comparing keys across the reordered list, and
        // the list then scrolls to it after the delay.
        var atPageKey: String? = src.getKey()
        atPageKey?.let { atKey: String ->
            val namedDests = (context as? WritingViewActivity)?.audioRecordingState?.documentRef?.get()?.namedDests
            var atPage: Int? = null
            namedDests?.let { atList: MutableList<NamedDest> ->
                for (i in 0 until atList.size) {
                    val at: NamedDest? = ListUtils.getOrNull(i, atList)

                    if(at?.getKey() == atKey) {
                        atPage = i
                        break
                    }
                }
            }

            atPage?.let { page: Int ->
                scrollToPositionDelayed(page)
            }
        }

        // Cleared here and again by `resetDragState`, which `onDragEvent` calls after the drop.
        draggedPosition = -1
    }

}
