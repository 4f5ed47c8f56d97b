/*
 * Handles the two account action buttons: index 0 hides the slide-up panel with hide(true), and
 * any other index asks the action listener to sign out. A null controller or listener makes the
 * tap do nothing.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout

class SettingMyAccountActionClickListener(
    private val accountLayout: SettingMyAccountLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                accountLayout.slideActionController?.hide(true)
            }
            else -> {
                accountLayout.actionListener?.onSignOutRequested()
            }
        }
    }
}
