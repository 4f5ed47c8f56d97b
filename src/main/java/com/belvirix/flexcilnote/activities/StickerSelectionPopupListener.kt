/*
 * Passes a sticker add choice to the callback and then hides the balloon popup; a cancel hides the
 * popup without calling back.
 */
package com.belvirix.flexcilnote.activities

import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout

class StickerSelectionPopupListener(
    private val callback: (Int, Boolean) -> Unit,
    private val activity: WritingViewActivity
) : StickerAddSelectionLayout.SelectionListener {

    override fun onSelectionChanged(type: Int, isLongClick: Boolean) {
        callback(type, isLongClick)
        activity.ballonPopup?.hidePopup()
    }

    override fun onCancel() {
        activity.ballonPopup?.hidePopup()
    }
}
