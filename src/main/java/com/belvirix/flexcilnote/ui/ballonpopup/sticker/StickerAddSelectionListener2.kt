/*
 * Listens for sticker pack selection in a StickerAddSelectionLayout and turns its add button on or
 * off to match. Only onSelectPack acts: it stores the position in the layout, then enables and
 * colors the add card when a pack is chosen, or disables and dims it when there is none. The other
 * listener callbacks do nothing.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.util.SizeF
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import androidx.core.content.ContextCompat

class StickerAddSelectionListener2(
    val selectionLayout: StickerAddSelectionLayout,
) : StickerContainerLayout.StickerEditListener {
    override fun setButtonsEnabled(enabled: Boolean) {
        // no-op
    }

    override fun onOperation(type: StickerContainerLayout.StickerOperation) {
        // no-op
    }

    override fun onRename(type: StickerContainerLayout.StickerOperation, contentSize: SizeF, curName: String, position: Int) {
        // no-op
    }

    override fun onSelectPack(position: Int) {
        // The position is stored before any styling, so the layout keeps it even when addCard or
        // addText is null and the safe calls skip their styling.
        selectionLayout.selectedPosition = position
        // Any value other than RecyclerView.NO_POSITION (-1) counts as a chosen pack; for example,
        // position 0 enables the button.
        if (position != RecyclerView.NO_POSITION) {
            selectionLayout.addCard?.isEnabled = true
            selectionLayout.addCard?.strokeColor = selectionLayout.context.resources.getColor(R.color.color_selection_stickerpack_add_btn_strokebg, null)
            selectionLayout.addText?.setTextColor(ContextCompat.getColor(selectionLayout.context, R.color.white))
            selectionLayout.addCard?.setCardBackgroundColor(selectionLayout.context.resources.getColor(R.color.color_selection_stickerpack_add_btn_bg, null))
        } else {
            // The card gets a gray stroke and gray text on a transparent fill, so it reads as
            // disabled as well as being unclickable.
            selectionLayout.addCard?.isEnabled = false
            selectionLayout.addCard?.strokeColor = selectionLayout.context.resources.getColor(R.color.colorDimmedGray, null)
            selectionLayout.addText?.setTextColor(ContextCompat.getColor(selectionLayout.context, R.color.colorDimmedGray))
            selectionLayout.addCard?.setCardBackgroundColor(selectionLayout.context.resources.getColor(R.color.colorTransparent, null))
        }
    }
}
