/*
 * Opens one of three fixed partner pages through the about layout's openUrl: index 0 the partner
 * home page, index 1 a social profile, and any other index a notice page.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutDreammakersLayout

class SettingAboutLinkClickListener(
    private val aboutLayout: SettingAboutDreammakersLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                aboutLayout.openUrl("https://partner.example/")
            }
            1 -> {
                aboutLayout.openUrl("https://www.instagram.com/partner_account/")
            }
            else -> {
                aboutLayout.openUrl("https://partner-notes.example/notice")
            }
        }
    }
}
