/*
 * Applies a sticker pack rename from the popup after hiding the soft keyboard when the anchor view
 * has a window token. The main container's side toggle mode chooses whether the side panel's
 * container or the main one is renamed and refreshed, and only the main path then calls
 * applyStickerDelete(true). Cancel just hides the keyboard, while dismiss also closes the popup.
 */
package com.belvirix.flexcilnote.activities

import android.view.inputmethod.InputMethodManager
import app.sticker.StickerProviderHolder
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import popup.StrickerPopupListener

class StickerRenameListener(
    private val activity: WritingViewActivity,
    private val popupLayout: StrickerPopupLayout
) : StrickerPopupListener {

    override fun onRename(newName: String): Boolean {
        val binder = activity.anchorView?.windowToken
        if (binder != null) {
            val imm = activity.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(binder, 0)
        }

        // A null main container counts as not in side mode, so control takes the else branch.
        if (activity.stickerContainer?.sideToggleMode == true) {
            val sideStickerContainer = activity.sideContainer?.stickerContainer
            // The rename happens only when the chosen container exists; if it is missing, the pack
            // keeps its name but the popup still closes.
            if (sideStickerContainer != null) {
                StickerProviderHolder().getStickerAdapter().renameStickerPack(newName)
                sideStickerContainer.settingLayout?.refreshRecentStickers()
            }
        } else {
            val stickerContainer = activity.stickerContainer
            if (stickerContainer != null) {
                StickerProviderHolder().getStickerAdapter().renameStickerPack(newName)
                stickerContainer.settingLayout?.refreshRecentStickers()
            }
            activity.applyStickerDelete(true)
        }

        popupLayout.dismiss()
        return true
    }

    override fun onCancel() {
        val binder = activity.anchorView?.windowToken
        if (binder != null) {
            val imm = activity.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(binder, 0)
        }
    }

    override fun onDismiss() {
        val binder = activity.anchorView?.windowToken
        if (binder != null) {
            val imm = activity.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(binder, 0)
        }
        popupLayout.dismiss()
    }
}
