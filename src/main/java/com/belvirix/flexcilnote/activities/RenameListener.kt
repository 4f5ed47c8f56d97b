/*
 * Handles the sticker name popup, hiding the soft keyboard through the anchor view's window token
 * on every event. A confirmed name creates a sticker folder through the shared adapter, dismisses
 * the popup and then tells the sticker listener through onPackSelected. Cancel only hides the
 * keyboard, while dismiss also closes the popup.
 */
package com.belvirix.flexcilnote.activities

import android.view.inputmethod.InputMethodManager
import app.sticker.StickerProviderHolder
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import popup.StrickerPopupListener

class RenameListener(
    private val activity: WritingViewActivity,
    private val popupLayout: StrickerPopupLayout,
    private val stickerListener: StickerListener
) : StrickerPopupListener {

    override fun onRename(newName: String): Boolean {
        val binder = activity.anchorView?.windowToken
        if (binder != null) {
            val imm = activity.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(binder, 0)
        }

        val adapter = StickerProviderHolder().getStickerAdapter()
        adapter.createFolder(newName)
        popupLayout.dismiss()
        // The listener is notified only after createFolder has returned and the popup is closed.
        stickerListener.onPackSelected()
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
