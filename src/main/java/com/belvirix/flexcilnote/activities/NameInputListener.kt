/*
 * Handles the sticker name popup by first hiding the soft keyboard through the anchor view's
 * window token on every event. A confirmed name creates a sticker folder through the shared
 * adapter, closes the popup and then passes the name to the supplied lambda. Cancel only hides the
 * keyboard, while dismiss also closes the popup.
 */
package com.belvirix.flexcilnote.activities

import android.view.inputmethod.InputMethodManager
import app.sticker.StickerProviderHolder
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import popup.StrickerPopupListener

class NameInputListener(
    private val activity: WritingViewActivity,
    private val popupLayout: StrickerPopupLayout,
    private val onNameChanged: (String) -> Unit
) : StrickerPopupListener {

    override fun onRename(newName: String): Boolean {
        // If there is no anchor view or it has no window token, the keyboard step is skipped
        // instead of failing.
        val binder = activity.anchorView?.windowToken
        if (binder != null) {
            val imm = activity.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(binder, 0)
        }

        val adapter = StickerProviderHolder().getStickerAdapter()
        adapter.createFolder(newName)
        popupLayout.dismiss()
        // The lambda runs only after createFolder has returned and the popup is dismissed.
        onNameChanged(newName)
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
