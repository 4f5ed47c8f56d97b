package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import app.control.DrawingResources
import app.sticker.StickerProviderHolder

class StickerAddSelectionListener(private val layout: StickerAddSelectionLayout)
    : StickerSettingLayout.StickerAddListener
{
    override fun onAddClicked() {
        layout.imagePickerProvider?.apply {
            val bitmap = DrawingResources.penBallpenMaskDrawableBitmap
            startOperation(StickerContainerLayout.StickerOperation.SELECTION, DrawingResources.stickerPackPopupSize) {
                val defaultStickerName = it
                StickerProviderHolder().getStickerAdapter().createFolder(defaultStickerName)
                layout.listener?.onItemSelected(0, true)
            }
        }
    }
}
