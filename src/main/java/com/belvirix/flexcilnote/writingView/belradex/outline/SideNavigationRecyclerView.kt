/*
 * Lets the user reorder grid items by dragging them inside this list. A long press on a thumbnail
 * starts a platform drag and records draggedPosition. This view then handles the drag events
 * itself in onDragEvent: it marks the candidate slot above or below visible items, and it
 * auto-scrolls near the edges through AutoScroller. On a drop, it posts a delayed task carrying
 * the item's final position. isDragging, draggedPosition, draggedView, lastPoint and dropTarget
 * are set by the long press and by location events, and are reset on drop or drag end. The
 * navigation callbacks hear about drag start, entry, exit and end, and can veto a move through
 * canMove.
 */
package com.belvirix.flexcilnote.writingView.belradex.outline

import android.content.ClipData
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.java.AutoScroller
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import app.ui.drag.ThumbnailDragShadowBuilder
import graphics.BitmapUtils
import kotlin.math.max
import kotlin.math.min
import app.drawing.model.DocumentKind
import app.popup.listener.NavigationAdapter
import app.belradex.DragListener
import billing.SharedListHolder
import app.sticker.DelayedViewTask
import tree.DropInfo

/**
 * Custom RecyclerView supporting item reorder drag & drop.
 */
class SideNavigationRecyclerView(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs), NavigationAdapter.ItemLongClickListener,
    AutoScroller.AutoScrollListener {

    /**
     * Set to true only by onItemLongClick; location events are ignored until then, and auto-scroll
     * steps stop once it is false.
     */
    var isDragging: Boolean = false

    private var listener: NavigationAdapter.NavigationCallbacks? = null
    /**
     * Latest drag point in this view's coordinates, read by autoScrollIfNeeded; null while over
     * the popup or after a drop.
     */
    var lastPoint: PointF? = null
    val autoScroller = AutoScroller(context, this)

    var dropTarget: DropInfo? = null
    var draggedView: View? = null
    /**
     * Adapter position of the dragged item, or NO_POSITION when no drag is under way.
     */
    var draggedPosition = RecyclerView.NO_POSITION
    var popupListener: DragListener? = null


    companion object {
        const val INITIAL_INDEX = 0
    }

    /**
     * The view must be an AnnotatedThumbnailImageView, since both casts are unchecked. A thumbnail
     * with no drawable returns false and starts nothing. The clip text is empty, so the drag's
     * item is known only through draggedPosition.
     */
    override fun onItemLongClick(itemIdx: Int, view: View?): Boolean {
        val image = view as ImageView
        val bitmap = image.drawable?.let { BitmapUtils.toBitmap(it) } ?: return false

        val dragItems = SharedListHolder.items

        val b = ThumbnailDragShadowBuilder(
            view as AnnotatedThumbnailImageView,
            bitmap,
            DocumentKind.type_note.value,
        )
        val clip = ClipData.newPlainText("flx_sidenav_drag", "")

        listener?.onDragStarted()
        image.startDragAndDrop(
            clip,
            b,
            null,
            View.DRAG_FLAG_GLOBAL
        )
        draggedPosition = itemIdx
        isDragging = true
        popupListener?.let {
            it.onLongPress(itemIdx, view)
        }
        return true
    }

    /**
     * Each step scrolls by the delta and re-checks the edges with the last point, so scrolling
     * stops by itself once the point leaves an edge zone or the drag ends.
     */
    override fun onAutoScroll(dx: Int, dy: Int) {
        if (isDragging) {
            scrollBy(dx, dy)
            autoScrollIfNeeded()
        } else {
            autoScroller.isScrolling = false
        }
    }

    override fun onAutoScrollStop() {
    }

    /**
     * Acts only when the last point lies over a laid-out child. The bottom zone starts an eighth
     * of the target's height above the view's bottom: with height 800 and a 160-tall item, the
     * boundary is 780. The top zone is y < 5. In each zone, scrolling happens only while the end
     * item is not fully visible.
     */
    fun autoScrollIfNeeded() {
        lastPoint?.let { point ->
            adapter?.let { _ ->
                findChildViewUnder(point.x, point.y)?.let { target ->
                    // Ignore points that are not over a laid-out item
                    if (getChildLayoutPosition(target) == RecyclerView.NO_POSITION) return@let
                    val paddingStart = if (clipToPadding) paddingTop else 0
                    val paddingEnd = if (clipToPadding) height - paddingBottom else height
                    val lastView =
                        findViewHolderForLayoutPosition(adapter!!.itemCount - 1)
                    val firstView = findViewHolderForLayoutPosition(INITIAL_INDEX)
                    // An end item counts as visible only when its holder exists and it lies wholly
                    // inside the bounds, which are padded when clipToPadding is set.
                    val lastViewOnScreen = lastView?.let { it.itemView.bottom <= paddingEnd } ?: false
                    val firstViewOnScreen = firstView?.let { it.itemView.top >= paddingStart } ?: false

                    val scrollBottomBoundary = (height - target.height / 8).toFloat()
                    if (point.y > scrollBottomBoundary && !lastViewOnScreen) {
                        autoScroller.start(AutoScroller.ScrollDirection.UP)
                    } else if (point.y < 5f && !firstViewOnScreen) {
                        autoScroller.start(AutoScroller.ScrollDirection.DOWN)
                    } else {
                        autoScroller.isScrolling = false
                    }
                }

            }
        }
    }

    override fun onDragEvent(event: DragEvent?): Boolean {
        if (event == null) return false

        val point = PointF(event.x, event.y)
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                // Sets the maximum scroll step from the editor height: max(3, h × 0.011), capped
                // at 5, times 8, then scaled by density. For example, 600 px gives 6.6, capped to
                // 5, then 40, which becomes 80 px at density 2. No editor height gives 3, so 24
                // before scaling.
                val editorHeight =
                    (context as? WritingViewActivity)?.writingFragment?.view?.height ?: 0
                val scrollableDistance =
                    max(3f, editorHeight.toFloat() * 0.011f)
                with(autoScroller) {
                    maxScrollDistance = min(
                        scrollableDistance,
                        5f
                    ).times(8f).toInt().let {
                        (context.resources.displayMetrics.density * it).toInt()
                    }
                }
                listener?.onDragStarted()
                listener?.onDragEntered()
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                val x = point.x
                val y = point.y

                // Location events of drags not started by onItemLongClick are accepted but not
                // processed.
                if (!isDragging) {
                    return true
                }
                isDragging = true
                lastPoint = PointF(x, y)
                // Edge checks start only when no auto-scroll is running; steps already in progress
                // re-check on their own.
                if ((0 <= y) && !autoScroller.isScrolling) {
                    autoScrollIfNeeded()
                }

                // The target is cleared on each move and recomputed below, so a drop outside every
                // candidate zone moves nothing.
                dropTarget = null
                // A point inside a shown popup is consumed without computing a slot; a point
                // outside it hides the popup.
                popupListener?.let {
                    if (it.isPopupShown()) {
                        if (it.isTouchInside(lastPoint)) {
                            lastPoint = null
                            return true
                        }
                        it.onPopupHide()
                    }
                }
                (layoutManager as? GridLayoutManager)?.let { lm ->
                    if (draggedView == null) {
                        lm.findViewByPosition(draggedPosition)?.let {
                            draggedView = it
                            it.setBackgroundResource(R.color.color_sidemenu_dragging_bg)
                        } ?: return true
                    }
                    var bottom = 0
                    val first = lm.findFirstVisibleItemPosition()
                    val last = lm.findLastVisibleItemPosition()
                    // The top quarter of a visible item makes it an insert-before target at i; for
                    // an item spanning y 100–300, that is y < 150. Items right after the dragged
                    // one are skipped, since that drop changes nothing. Only the last visible item
                    // also offers its bottom quarter, as an insert at i + 1.
                    for (i in first..last) {
                        lm.findViewByPosition(i)?.let {
                            val hitRect = Rect()
                            it.getHitRect(hitRect)
                            bottom = max(bottom, hitRect.bottom)
                            if (draggedPosition != i && hitRect.contains(
                                    x.toInt(),
                                    y.toInt()
                                ) && hitRect.top + hitRect.height() * 0.25f > y.toInt() && i - 1 != draggedPosition
                            ) {
                                dropTarget = DropInfo(i, false, false)
                                it.setBackgroundResource(R.drawable.bg_sidemenu_navigation_dragdrop_candidate_top)
                                return@let
                            }
                            if (draggedPosition != i) {
                                it.setBackgroundResource(0)
                            }
                            if (i == last && (hitRect.bottom - hitRect.height() * 0.25f) < y && (i + 1) != draggedPosition) {
                                dropTarget = DropInfo(i + 1, true, false)
                                it.setBackgroundResource(R.drawable.bg_sidemenu_navigation_dragdrop_candidate_bottom)
                            }
                        }
                    }

                }
                invalidate()
            }
            // If the callbacks allow the move, a later slot shifts down by one because the item
            // leaves its old place: dragged 2 to slot 5 gives 4, and dragged 5 to slot 2 gives 2.
            // That position is posted for one second later.
            DragEvent.ACTION_DROP -> {
                isDragging = false
                lastPoint = null
                clearHighlights()
                dropTarget?.let {
                    val dropPosition = it.dropPosition
                    if (listener?.canMove(draggedPosition, dropPosition) != false) {
                        val finalPositionNextFrame =
                            if (draggedPosition <= dropPosition) dropPosition - 1 else dropPosition
                        postDelayed(
                            DelayedViewTask(
                                this@SideNavigationRecyclerView,
                                finalPositionNextFrame,
                                1
                            ), 1000
                        )
                    }
                    draggedPosition = RecyclerView.NO_POSITION
                }
                isDragging = false
                draggedPosition = RecyclerView.NO_POSITION

                draggedView?.setBackgroundResource(0)
                draggedView = null
            }
            // Every listening view gets this event when a drag ends, dropped or not, so the state
            // is reset here as well.
            DragEvent.ACTION_DRAG_ENDED -> {
                isDragging = false
                draggedPosition = RecyclerView.NO_POSITION
                draggedView?.setBackgroundResource(0)
                draggedView = null
                listener?.onDragEnded()
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                listener?.onDragEntered()
            }
            // clearHighlights also wipes the dragged row, so it is tinted again before the exit
            // point is reported.
            DragEvent.ACTION_DRAG_EXITED -> {
                clearHighlights()
                if (layoutManager is GridLayoutManager) {
                    draggedView?.setBackgroundResource(R.color.color_sidemenu_dragging_bg)
                }
                draggedView?.let {
                    listener?.onDrag(it, draggedPosition, point)
                }
                invalidate()
            }
            else -> {
                // Other actions are only logged.
                androidx.activity.ValueUtils.logFormatted(
                    arrayOf<Any>(event.x, event.y),
                    2,
                    "ACTION_ELSE - %f, %f",
                    "format(...)",
                    "Drag Outline"
                )
            }
        }
        // Returning true, including for ACTION_DRAG_STARTED, keeps the platform sending this view
        // the rest of the drag's events.
        return true
    }

    /**
     * Clears any drop target highlighting.
     */
    fun clearHighlights() {
        (layoutManager as? GridLayoutManager)?.let { lm ->
            for (i in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()) {
                lm.findViewByPosition(i)?.let { view ->
                    view.setBackgroundResource(0)
                }
            }
        }
    }

    fun setListener(listener: NavigationAdapter.NavigationCallbacks) {
        this.listener = listener
    }

    fun setLongClickPopupListener(listener: DragListener?) {
        popupListener = listener
    }
}
