package app.passwordinput

import android.view.View
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout

internal class LoginChooserCallbackClickListener(
    val layout: BelvirixEduLoginChooserLayout,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Mode 0 triggers social login, any other value sign up; nothing happens while no listener
        // is set.
        when (mode) {
            0 -> layout.listener?.onSocialLogin()
            else -> layout.listener?.onSignUp()
        }
    }
}
