package app.passwordinput

import android.view.View
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout

/**
 * Action 0 asks actionListener to find the password, doing nothing when it is null; any other value submits
 * the password.
 */
class EduClickListener(
    private val layout: BelvirixEduPasswordInputUILayout,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(it: View?) {
        when (action) {
            0 -> {
                layout.actionListener?.onFindPassword()
            }
            else -> {
                layout.submitPassword()
            }
        }
    }
}
