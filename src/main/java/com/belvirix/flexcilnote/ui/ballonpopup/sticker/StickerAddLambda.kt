/*
 * A two-argument function that appends the given sticker to the layout's normalItemAdapter, if
 * there is one. The Boolean argument is ignored.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import kotlin.jvm.internal.Lambda

class StickerAddLambda(val layout: StickerNormalLayout) : Lambda<Unit>(2), Function2<StickerProvider.StickerLayoutData, Boolean, Unit> {
    override fun invoke(item: StickerProvider.StickerLayoutData, isAdded: Boolean) {
        layout.normalItemAdapter?.addItem(item)
    }
}
