/*
 * Lets the user reorder a list of tools by dragging rows up or down, forwarding each position
 * change to the adapter through ItemMoveListener. A changed flag collects whether any move in the
 * current gesture changed a position; clearView reports it to DragEndListener and then clears it.
 * While a row is held, onSelectedChanged gives it a highlight background, and clearView swaps that
 * for a transparent one. Automatic swiping is switched off, and whether long press starts a drag
 * is left to the listener.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class ItemMoveCallback(itemMoveListener: PentoolbarManagementAdapter) : ItemTouchHelper.Callback() {

    interface ItemMoveListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun isLongPressDragEnabled2(): Boolean
        fun onItemSwiped(position: Int)
        fun notifySwipeBlocked()
    }
    interface DragEndListener {
        fun onPenCountChanged(changed: Boolean)
    }
    var dragEndListener: DragEndListener? = null
    /**
     * Set by onMove and read and cleared by clearView, so it covers one drag gesture.
     */
    private var changed: Boolean = false
    private val moveListener: ItemMoveListener = itemMoveListener

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.background = viewHolder.itemView.context.getDrawable(R.drawable.bg_transparent)
        // Reporting before the reset matters: in the other order the listener would always get
        // false.
        dragEndListener?.onPenCountChanged(changed)
        changed = false
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.layoutPosition
        val to = target.layoutPosition
        // A step from 3 to 3 leaves the flag as it is; a step from 3 to 4 sets it.
        if (from != to) changed = true
        moveListener.onItemMoved(from, to)
        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the held
        // row over its new slot.
        return true
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // A grid layout gets no swipe directions; any other layout manager gets start and end.
        val swipeFlags = if(recyclerView.layoutManager is GridLayoutManager) 0 else ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        // The listener is notified each time the helper asks whether swiping is enabled, not only
        // when a swipe is tried.
        moveListener.notifySwipeBlocked()
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        // The adapter answers false, so drags begin only through an explicit startDrag call.
        return moveListener.isLongPressDragEnabled2()
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Highlight the row while it is being dragged or swiped
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder?.let {
                it.itemView.setBackgroundResource(R.drawable.bg_pentool_customize_dragdrop)
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        moveListener.onItemSwiped(viewHolder.layoutPosition)
    }

}
