/*
 * Handles the add button. When imagePickerProvider is set, it runs a selection operation sized for
 * the pack popup, creates a folder from the result and then reports index 0 as selected.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import app.control.DrawingResources
import app.sticker.StickerProviderHolder

class StickerAddSelectionListener(private val layout: StickerAddSelectionLayout)
    : StickerSettingLayout.StickerAddListener
{
    override fun onAddClicked() {
        layout.imagePickerProvider?.apply {
            onOperation(StickerContainerLayout.StickerOperation.SELECTION, DrawingResources.stickerPackPopupSize) {
                StickerProviderHolder().getStickerAdapter().createFolder(it)
                layout.listener?.onSelectionChanged(0, true)
            }
        }
    }
}
