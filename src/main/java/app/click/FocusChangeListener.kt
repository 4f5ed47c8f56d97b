/*
 * Reacts to focus changes in one of two ways, chosen by variant. Variant 0 scrolls the owning
 * login layout to the target field, but only when the field gains focus while a keyboard height is
 * known and a login button container exists. Every other variant copies whether the target
 * layout's input view has focus onto the owner's selected state.
 */
package app.click

import android.view.View
import android.widget.EditText
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout

/**
 * Variant 0 expects a DMCLoginLayout owner and EditText target; other variants expect a
 * BelvirixEduEmailInputLayout target.
 */
class FocusChangeListener(
    private val owner: View?,
    private val target: View,
    private val variant: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (variant) {
            0 -> {
                val parent = owner as DMCLoginLayout
                val editText = target as EditText
                if (hasFocus) {
                    if (parent.keyboardHeight > 0 && parent.loginButtonContainer != null) {
                        parent.scrollToFocusedField(editText)
                    }
                }
            }

            else -> {
                val layout = target as BelvirixEduEmailInputLayout
                if (owner != null) {
                    // The view argument and hasFocus are not used here; a missing input view
                    // counts as unfocused, so the owner becomes deselected.
                    val hasInput = layout.inputView?.hasFocus() ?: false
                    owner.isSelected = hasInput
                }
            }
        }
    }
}
