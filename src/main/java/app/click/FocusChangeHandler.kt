package app.click

import android.view.View
import android.widget.EditText
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout

/**
 * Focus change handler for View.OnFocusChangeListener usages.
 * [kind] selects which layout the listener serves.
 */
class FocusChangeHandler(
    private val firstView: View?,  // DMCLoginLayout or the view to mark as selected
    private val secondView: View,  // EditText or BelvirixEduEmailVerifyLayout
    private val kind: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // Kind 0 casts firstView to DMCLoginLayout and secondView to EditText; a null or
                // mismatched view throws.
                val layout = firstView as DMCLoginLayout
                val editText = secondView as EditText
                // Only scrolls on gaining focus while the keyboard height is positive.
                if (hasFocus && layout.keyboardHeight > 0) {
                    if (layout.loginButtonContainer != null) {
                        layout.scrollToFocusedField(editText)
                    }
                }
            }
            else -> {
                val button = firstView
                val layout = secondView as BelvirixEduEmailVerifyLayout
                // Follows codeInput's focus, not hasFocus; a null codeInput deselects.
                button?.let { btn ->
                    btn.isSelected = layout.codeInput?.hasFocus() == true
                }
            }
        }
    }
}
