/*
 * Opens website pages through the about layout, chosen by kind: kind 0 opens the site in the
 * user's language, kind 1 opens a privacy page with a Korean variant, and any other kind opens a
 * social profile.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutBelvirixLayout

class AppWebsiteLinkListener(val layout: SettingAboutBelvirixLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // Only the exact codes ko, ja and zh-hans get a localized site. Any other code,
                // including a regional form such as ko-KR, gets the default site.
                val url = when (layout.language) {
                    "ko" -> "https://www.vendor.example/ko"
                    "ja" -> "https://www.vendor.example/ja"
                    "zh-hans" -> "https://www.vendor.example/zh-hans"
                    else -> "https://www.vendor.example"
                }
                layout.openUrl(url)
            }
            1 -> layout.openUrl(if (layout.language == "ko")
                "https://www.vendor.example/ko/privacy_policy_edu/"
            else
                "https://www.vendor.example/privacy_policy_edu/")
            else -> layout.openUrl("https://www.twitter.com/vendorapp")
        }
    }
}
