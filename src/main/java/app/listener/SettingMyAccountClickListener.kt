/*
 * Handles the account screen buttons. Index 0 hides the slide-up panel, and any other index
 * reports a delete-account request and then opens a caution panel. The caution panel is inflated
 * through the account layout's slide action controller and given that same controller. It also
 * gets a listener wrapping the account layout before being shown in the slide-up container.
 */
package app.listener

import android.view.View
import android.view.ViewGroup
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDeleteCaustionLayout

class SettingMyAccountClickListener(
    private val accountLayout: SettingMyAccountLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                accountLayout.slideActionController?.hide(true)
            }
            else -> {
                accountLayout.actionListener?.onDeleteAccountRequested()
                val group: ViewGroup? = accountLayout.slideActionController
                    ?.inflateLayout(R.layout.filem_setting_sconnaccount_delete_causion_layout)
                // If inflation yields null or another layout type, the request is still reported
                // but no caution panel appears.
                val cautionLayout = group as? SettingSconnAccountDeleteCaustionLayout
                if (cautionLayout != null) {
                    cautionLayout.setSlideActionController(accountLayout.slideActionController)
                    cautionLayout.setActionListener(SettingMyAccountLayout.DeleteCautionListener(accountLayout))
                    accountLayout.slideUpContainer?.showLayout(cautionLayout, 0, false)
                }
            }
        }
    }
}
