/*
 * Used as a two-argument callback that adds each item it receives to the adapter and ignores the
 * selected flag.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

class StickerItemSelectAction(
    val adapter: StickerAdapter,
) : Function2<StickerProvider.StickerLayoutData, Boolean, Unit> {
    override fun invoke(
        item: StickerProvider.StickerLayoutData,
        selected: Boolean,
    ) {
        adapter.addItem(item)
    }
}
