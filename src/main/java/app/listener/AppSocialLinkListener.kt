/*
 * Opens one of three pages through the about layout, chosen by kind. Kind 0 picks between two blog
 * pages using the layout's language code, and every kind other than 0 and 1 opens the last page.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutBelvirixLayout

class AppSocialLinkListener(val layout: SettingAboutBelvirixLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> layout.openUrl(if (layout.language == "ko")
                "https://blog.naver.com/vendorblog"
            else
                "https://www.vendor.example/blog")
            1 -> layout.openUrl("https://www.vendor.example/google-api-disclosure")
            else -> layout.openUrl("https://www.Instagram.com/vendorapp")
        }
    }
}
