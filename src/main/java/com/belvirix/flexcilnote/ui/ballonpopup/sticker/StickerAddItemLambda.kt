/*
 * Callback that appends each loaded row to the layout's sticker adapter, if one is set, and
 * ignores the selected flag.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

class StickerAddItemLambda(private val layout: StickerAddSelectionLayout)
    : (StickerProvider.StickerLayoutData, Boolean) -> Unit
{
    override fun invoke(item: StickerProvider.StickerLayoutData, selected: Boolean) {
        layout.stickerAdapter?.apply {
            addItem(item)
        }
    }
}
