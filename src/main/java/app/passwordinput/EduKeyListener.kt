/*
 * Handles the hardware Enter key on the email entry view (action 0) or the email verify view (any
 * other action). Only the key-up of Enter can be consumed; key-down and other keys pass through to
 * the view.
 */
package app.passwordinput

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout

class EduKeyListener(
    private val layout: FrameLayout?,
    private val action: Int
) : View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        return when (action) {
            0 -> {
                val instance : BelvirixEduEmailInputLayout = layout as BelvirixEduEmailInputLayout
                // Unlike the verify branch, this one advances without checking any button state.
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    instance.onNextStep()
                    true
                } else {
                    false
                }
            }
            else -> {
                val instance : BelvirixEduEmailVerifyLayout = layout as BelvirixEduEmailVerifyLayout
                // If submitButton is disabled or missing, Enter returns false and is left to the
                // view.
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && instance.submitButton?.isEnabled == true) {
                    instance.submitCode()
                    true
                } else {
                    false
                }
            }
        }
    }
}
