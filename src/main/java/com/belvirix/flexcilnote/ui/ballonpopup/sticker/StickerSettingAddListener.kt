package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import app.control.DrawingResources
import app.sticker.StickerProviderHolder

class StickerSettingAddListener(
    val selectionLayout: StickerAddSelectionLayout,
) : StickerSettingLayout.StickerAddListener {
    override fun onAddClicked() {
        selectionLayout.imagePickerProvider?.onOperation(
            StickerContainerLayout.StickerOperation.SELECTION,
            DrawingResources.stickerPackPopupSize,
        ) { name ->
            StickerProviderHolder().getStickerAdapter().createFolder(name)
            // Runs only when onOperation calls back with a name, after a folder of that name
            // is created; then reports position 0.
            selectionLayout.listener?.onSelectionChanged(0, true)
        }
    }
}
