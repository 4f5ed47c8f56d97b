/*
 * Forwards each adapter event to a StickerNormalLayout. Selection and drag end go to its
 * editLayoutListener, if one is set. Drag start goes to startStickerDrag, selection changes
 * refresh the select-all button, and an update request reports edit mode as off.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.graphics.Bitmap
import android.view.View

class StickerAdapterListenerImpl(val layout: StickerNormalLayout) : StickerAdapter.StickerAdapterListener {
    override fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData) {
        layout.editLayoutListener?.onStickerItemSelected(stickerItem)
    }

    override fun onDragStarted(draggingView: View, bitmap: Bitmap) {
        layout.startStickerDrag(draggingView, bitmap)
    }

    override fun onDragFinished() {
        layout.editLayoutListener?.onDragEnded()
    }

    override fun onSelectionChanged() {
        StickerNormalLayout.updateSelectAllButton(layout)
    }

    override fun onUpdateRequested() {
        layout.editLayoutListener?.onEditModeChanged(false)
    }
}
