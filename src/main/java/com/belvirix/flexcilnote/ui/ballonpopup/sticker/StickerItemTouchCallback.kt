/*
 * Passes ItemTouchHelper's drag and swipe callbacks on to the OnItemMoveListener given at
 * construction. The listener is asked on every query whether long-press drag is active. Each drag
 * step reports the adapter positions of the dragged holder and the target holder, and a swipe
 * reports the swiped position. Swipe gestures stay off, but the listener is notified each time the
 * helper asks whether they are enabled.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class StickerItemTouchCallback : ItemTouchHelper.Callback {

    interface OnItemMoveListener {
        fun isDragEnabled(): Boolean
        fun onItemMove(fromPosition: Int, toPosition: Int)
        fun onItemSwiped(position: Int)
        fun onSwipeAttempted()
    }

    val moveListener : OnItemMoveListener

    constructor(itemMoveListener: OnItemMoveListener) {
        moveListener = itemMoveListener
    }

    override fun isLongPressDragEnabled(): Boolean {
        return this.moveListener.isDragEnabled()
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        this.moveListener.onSwipeAttempted()
        return false
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val dragFlags: Int
        val swipeFlags: Int
        // Grids drag in all four directions and never swipe. Other layouts drag vertically and
        // declare start/end swipe flags, which have no effect while isItemViewSwipeEnabled returns
        // false.
        if (recyclerView.layoutManager is GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            swipeFlags = 0
        } else {
            dragFlags = ItemTouchHelper.DOWN or ItemTouchHelper.UP
            swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        }
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        this.moveListener.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
        this.moveListener.onItemSwiped(viewHolder.adapterPosition)
    }
}
