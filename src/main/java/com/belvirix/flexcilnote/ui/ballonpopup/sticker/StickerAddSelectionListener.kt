package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import app.control.DrawingResources
import app.sticker.StickerProviderHolder

class StickerAddSelectionListener(private val layout: StickerAddSelectionLayout)
    : StickerSettingLayout.StickerAddListener
{
    override fun onAddClicked() {
        layout.imagePickerProvider?.apply {
            val bitmap = DrawingResources.penBallpenMaskDrawableBitmap
            onOperation(StickerContainerLayout.StickerOperation.SELECTION, DrawingResources.stickerPackPopupSize) {
                val defaultStickerName = it
                StickerProviderHolder().getStickerAdapter().createFolder(defaultStickerName)
                layout.listener?.onSelectionChanged(0, true)
            }
        }
    }
}
