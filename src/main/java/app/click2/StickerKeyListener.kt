/*
 * Acts on Enter key release in the sticker popup's text field: non-blank trimmed text goes to the
 * popup listener's onSubmit, or to onCancel when it equals the keyword exactly.
 */
package app.click2

import android.view.KeyEvent
import android.view.View
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout

class StickerKeyListener(
    private val popupLayout: StrickerPopupLayout,
    private val keyword: String?
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-up is acted on; key-down and other keys return false, so the view handles them
        // normally.
        if (event!!.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            val inputText = popupLayout.inputEdit?.text.toString()
            val trimmed = inputText.trim()
            if (trimmed.length > 0) {
                // Case-sensitive match; a null keyword never matches, so any text goes to
                // onSubmit.
                val shouldShowError = keyword.equals(trimmed, ignoreCase = false)
                val listener = popupLayout.popupListener
                if (!shouldShowError) {
                    listener?.onSubmit(trimmed)
                } else {
                    listener?.onCancel()
                }
            }
            // The release is consumed even when the text is blank, so it is not passed on.
            return true
        }
        return false
    }
}
