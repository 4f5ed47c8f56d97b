package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import app.control.DrawingResources
import app.sticker.StickerProviderHolder

class StickerSettingAddListener(
    val selectionLayout: StickerAddSelectionLayout,
) : StickerSettingLayout.StickerAddListener {
    override fun onAddClicked() {
        selectionLayout.imagePickerProvider?.requestOperation(
            StickerContainerLayout.StickerOperation.SELECTION,
            DrawingResources.stickerPackPopupSize,
        ) { name ->
            StickerProviderHolder().getStickerAdapter().createFolder(name)
            // Runs only when requestOperation calls back with a name, after a folder of that name
            // is created; then reports position 0.
            selectionLayout.listener?.onPackSelected(0, true)
        }
    }
}
