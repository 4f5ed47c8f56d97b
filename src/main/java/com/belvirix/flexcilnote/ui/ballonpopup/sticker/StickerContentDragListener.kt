/*
 * Connects StickerAdapter events to the StickerContentLayout. It starts a system drag for a
 * sticker, switches the layout into edit mode once a drag ends, and keeps the select-all row in
 * step with the adapter's selection. On each selection change, it compares the count of selected
 * ids with the count of items, then sets delete mode, the label and the checkbox icon.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.content.ClipData
import android.graphics.Bitmap
import android.view.View
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.sticker.StickerDragShadowBuilder

class StickerContentDragListener(
    val contentLayout: StickerContentLayout,
) : StickerAdapter.StickerAdapterListener {
    override fun onDragStarted(draggingView: View, bitmap: Bitmap) {
        // The shadow gets the number of selected stickers besides the dragged one, never below
        // zero. For example, 3 selected gives 2 and none gives 0.
        val selectedCount = maxOf(0, (contentLayout.contentAdapter?.getSelectedIds()?.size ?: 0) - 1)
        // The clip holds only a label with empty text, and no local state object is passed.
        draggingView.startDragAndDrop(
            ClipData.newPlainText("flx_sticker_drag", ""),
            StickerDragShadowBuilder(draggingView, selectedCount, contentLayout.context),
            null,
            View.DRAG_FLAG_OPAQUE,
        )
    }

    override fun onDragFinished() {
        contentLayout.listener?.onDragFinished()
        // Edit mode is entered once, and later drags leave the setting container as it is.
        if (!contentLayout.editMode) {
            contentLayout.editMode = true
            contentLayout.updateSettingContainer()
        }
    }

    override fun onSelectionChanged() {
        val selectedSize = contentLayout.contentAdapter?.getSelectedIds()?.size ?: 0
        // When the adapter is not selectable, one item is left out of the count. For example, with
        // 5 items, 4 selected counts as all selected.
        val itemsSize = contentLayout.contentAdapter?.let { adapter ->
            if (adapter.isSelectable) adapter.items.size else adapter.items.size - 1
        } ?: 0

        // all selected
        if (selectedSize == itemsSize && selectedSize > 0) {
            contentLayout.setDeleteMode(true)
            contentLayout.settingText?.setText(R.string.nav_page_unselectall)
            contentLayout.settingCheckbox?.setImageDrawable(
                DrawingResources.selectAllCheckDrawable,
            )
        }
        // none selected
        else if (selectedSize == 0) {
            contentLayout.setDeleteMode(false)
            contentLayout.settingText?.setText(R.string.nav_page_selectall)
            contentLayout.settingCheckbox?.setImageDrawable(
                DrawingResources.checkEmptyDrawable,
            )
        }
        // partial selected
        else {
            contentLayout.setDeleteMode(true)
            // A partial selection shows its count through the folder item format. For example, 2
            // selected fills the format with 2.
            contentLayout.settingText?.text = String.format(
                DrawingResources.folderItemCountFormat, selectedSize,
            )
            contentLayout.settingCheckbox?.setImageDrawable(
                DrawingResources.selectAllCheckDrawable,
            )
        }
    }

    override fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData) {
        contentLayout.listener?.onStickerSelected(stickerItem)
    }

    override fun onUpdateRequested() {
    }
}
