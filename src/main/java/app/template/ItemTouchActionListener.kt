/*
 * Handles touches on one template cell of TemplateCustomListAdapter, holding that cell's adapter
 * position and item. Position 0 is the add-first-page cell, so every lookup uses position minus
 * one: position 3 reads items[2].
 */
package app.template

import android.graphics.Rect
import android.view.View
import app.listener.ListType
import app.listener.SlideUpShared

class ItemTouchActionListener(
    private val adapter: TemplateCustomListAdapter,
    private val position: Int,
    private val item: TemplateCustomListItem
) : TouchActionListener {

    /**
     * Marks the item selected and redraws its cell before passing the action to the adapter's
     * listener.
     */
    override fun onListItemAction(view: View?, listType: ListType) {
        this.adapter.items.getOrNull(this.position - 1)?.isSelected = true
        this.adapter.notifyItemChanged(this.position)
        this.adapter.listener?.onListItemAction(view, listType)
    }

    override fun showAddTemplatePopup(rect: Rect) {
        // In selection mode a tap flips the item's selection, with a missing item counting as
        // unselected, and reports the new selected count. Otherwise it makes this item the current
        // one.
        if (this.adapter.selectionMode) {
            val arrayList = this.adapter.items
            val itemPosition = this.position
            val templateCustomListItem = this.adapter.items.getOrNull(this.position - 1)
            var isSelected = templateCustomListItem?.isSelected
            if (isSelected == null) {
                isSelected = false
            }

            arrayList.getOrNull(itemPosition - 1)?.isSelected = !isSelected
            this.adapter.notifyItemChanged(this.position)
            this.adapter.listener?.onSelectionChanged(this.adapter.selectedKeys.size)
            return
        }
        SlideUpShared.currentKey = this.item.assetFilename
        this.adapter.listener?.onItemSelected(this.item)
    }
}
