/*
 * Extends the swipe-enabled list with drag-driven auto-scrolling. touchPoint and isAutoScrolling
 * are set from outside; updateAutoScroll then asks the AutoScroller to start when the point sits
 * near the top or bottom, and the AutoScroller calls back into autoScrollBy, which scrolls and
 * re-evaluates. Swipe menus are disabled during auto-scroll and in the adapter's edit mode.
 * resetSwipeState clears the drag state, after which the next autoScrollBy callback stops the
 * scroller.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.belvirix.flexcilnote.ui.java.AutoScroller
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import app.listeners.AudioItemDropInfo
import app.listeners.ItemDragShadowBuilder

class AudioItemRecyclerView(context: Context, attrs: AttributeSet?) :
    SwipeRecyclerView(context, attrs), AutoScroller.AutoScrollListener {
    @JvmField
    var swipeListener: ItemDragShadowBuilder? = null
    /**
     * -1 means no item is selected; resetSwipeState restores this value.
     */
    @JvmField
    var selectedPosition = -1
    @JvmField
    var isAutoScrolling = false

    @JvmField
    var touchPoint: PointF? = null
    @JvmField
    var scrollListener: AudioItemDropInfo? = null
    @JvmField
    val dragHelper = AutoScroller(context, this)

    fun closeSwipeMenu(itemView: String) {
        if (this.isSwipeItemMenuEnabled) {
            this.smoothCloseMenu()
        }
    }

    /**
     * The position argument is not consulted; the answer depends only on the auto-scroll flag and
     * the adapter's edit mode, and an adapter that is not an AudioItemAdapter never blocks
     * swiping.
     */
    override fun isSwipeItemMenuEnabled(position: Int): Boolean {
        if (this.isAutoScrolling) {
            return false
        }
        val adapter = originAdapter as? AudioItemAdapter
        return !(adapter != null && adapter.isEditMode)
    }

    fun clearItemBackgrounds() {
        // Only a GridLayoutManager is handled; any other layout manager makes this a no-op.
        val layoutManager = getLayoutManager() as? GridLayoutManager ?: return
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        if (firstPosition > lastPosition) return
        // Walks the visible positions inclusively from first to last; positions without an
        // attached view are skipped, and resource 0 removes the background.
        var i = firstPosition
        while (true) {
            val child: View? = layoutManager.findViewByPosition(i)
            if (child != null) {
                child.setBackgroundResource(DEFAULT_ID)
            }
            if (i == lastPosition) {
                return
            }
            i++
        }
    }

    override fun onScrollIdle() {
    }

    override fun autoScrollBy(xMove: Int, yMove: Int) {
        // Each scroll step re-runs updateAutoScroll, so scrolling continues only while the touch
        // point stays in a trigger band; once isAutoScrolling is false the scroller is told to
        // stop.
        if (this.isAutoScrolling) {
            scrollBy(xMove, yMove)
            this.updateAutoScroll()
        } else {
            this.dragHelper.isScrolling = false
        }
    }

    fun resetSwipeState() {
        this.isAutoScrolling = false
        this.selectedPosition = -1
        this.swipeListener = null
    }

    // Starts scrolling when the touch point nears an edge that still has items beyond it.
    fun updateAutoScroll() {
        // Nothing happens without a touch point or an adapter, or when no child lies under the
        // point, so in those cases the scroller keeps its current state.
        val point = this.touchPoint ?: return
        if (this.getAdapter() == null) return

        val child =
            this.findChildViewUnder(this.touchPoint?.x ?: -999f, this.touchPoint?.y ?: -999f)
        if (child != null) {
            val position = this.getChildLayoutPosition(child)
            if (position == -1) return

            // With clipToPadding the visible band excludes the padding; otherwise the full view
            // height counts.
            val topPadding = if (this.clipToPadding) this.paddingTop else 0
            val bottomPadding = if (this.clipToPadding) this.height - this.paddingBottom else this.height

            val lastChild = this.findViewHolderForLayoutPosition(this.getAdapter()!!.itemCount - 1)
            // Each edge check needs the first or last item's holder to be laid out; if that item
            // is off screen, the edge counts as having more items beyond it.
            val isAtBottom = lastChild != null && lastChild.itemView.bottom <= bottomPadding

            val firstChild = this.findViewHolderForLayoutPosition(0)
            val isAtTop = firstChild != null && firstChild.itemView.top >= topPadding

            // The bands lie half a child's height from each edge: with height 1000 and child
            // height 200, y above 900 starts the UP direction unless the last item is fully shown,
            // y below 100 starts DOWN unless the first item is, and anything between stops
            // scrolling.
            val triggerDistance = (this.height - child.height / 2).toFloat()
            if (point.y > triggerDistance && !isAtBottom) {
                this.dragHelper.startScrolling(AutoScroller.ScrollDirection.UP)
            } else if (point.y < (child.height / 2).toFloat() && !isAtTop) {
                this.dragHelper.startScrolling(AutoScroller.ScrollDirection.DOWN)
            } else {
                this.dragHelper.isScrolling = false
            }
        }
    }

    companion object {
        const val DEFAULT_ID = 0
    }
}
