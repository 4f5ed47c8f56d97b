package app.passwordinput

import android.view.View
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout

internal class FocusSelectListener(
    val view: View?,
    val layout: BelvirixEduPasswordInputUILayout,
) : View.OnFocusChangeListener {
    /**
     * Focus changes on any watched view refresh the selected state, so it follows the password
     * field rather than v.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val targetView = view
        if (targetView != null) {
            // The view is shown as selected while the password field holds the focus.
            val edit = layout.passwordEdit
            // A null password field counts as not focused.
            targetView.isSelected = edit?.hasFocus() == true
        }
    }
}
