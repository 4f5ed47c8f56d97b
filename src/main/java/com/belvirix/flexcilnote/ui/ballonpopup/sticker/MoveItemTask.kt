/*
 * Function object that, when invoked, keeps the adapter's selection on a moved item and then tells
 * the adapter about the move.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

class MoveItemTask (private val fromPosition: Int, private val adapter: StickerPackAdapter, private val toPosition: Int) : () -> Unit {

    override operator fun invoke() {

        if (fromPosition == adapter.selectedPosition) {
            // moving the selected position
            adapter.selectedPosition = toPosition
        }
        adapter.notifyItemMoved(fromPosition, toPosition)
    }
}
