/*
 * Key listener that submits on Enter in one of two modes. Mode 0 treats layout as the
 * password-input layout and always submits. Any other mode treats it as the reset-password layout
 * and submits only while its next button exists and is enabled.
 */
package app.passwordinput

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordLayout

internal class KeyEnterListener(val layout: FrameLayout, val mode: Int) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                val outerThis = layout as BelvirixEduPasswordInputUILayout
                // Only the key release matches, so one Enter keystroke submits once and its
                // key-down passes through unconsumed.
                if ((event.action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    outerThis.submitPassword()
                    return true
                }
                return false
            }
            else -> {
                val outerThis = layout as BelvirixEduResetPasswordLayout
                // Kotlin's `and` evaluates both sides, unlike `&&`, but the result is the same
                // here.
                if ((event.action == KeyEvent.ACTION_UP) and (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    val nextButton = outerThis.nextButton
                    // Returning false leaves the Enter key to default handling when no enabled
                    // button exists.
                    if ((nextButton == null) || (!nextButton.isEnabled))
                        return false

                    outerThis.submitPassword()
                    return true
                }
                return false
            }
        }
    }
}
