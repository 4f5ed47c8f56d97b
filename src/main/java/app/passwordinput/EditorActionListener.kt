/*
 * Handles keyboard editor actions in one of two modes. Mode 0 treats target as the reset-password
 * layout and submits on Next when its button is enabled. Any other mode treats target as a
 * Runnable and runs it on Go.
 */
package app.passwordinput

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordLayout

internal class EditorActionListener(val mode: Int, val target: Any) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                val layout = target as BelvirixEduResetPasswordLayout
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (layout.nextButton?.isEnabled == true) {
                        layout.submitPassword()
                    }
                    // Next is consumed even while the button is disabled, so the default Next
                    // handling does not run.
                    return true
                }
                return false
            }
            else -> {
                val runnable = target as Runnable
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    runnable.run()
                    return true
                }
                // In this mode every other action is consumed as well, so this listener blocks all
                // default handling.
                return true
            }
        }
    }
}
