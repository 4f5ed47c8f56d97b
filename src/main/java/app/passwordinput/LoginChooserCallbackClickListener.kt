package app.passwordinput

import android.view.View
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout

internal class LoginChooserCallbackClickListener(
    val layout: BelvirixEduLoginChooserLayout,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Mode 0 starts Apple login, any other value Google login (the chooser's two social
        // buttons, in its listener's order); nothing happens while no listener is set.
        when (mode) {
            0 -> layout.actionListener?.onAppleLogin()
            else -> layout.actionListener?.onGoogleLogin()
        }
    }
}
