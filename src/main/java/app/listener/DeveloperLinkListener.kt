/*
 * Opens developer pages through the developer about layout, chosen by kind: kind 0 opens an FAQ,
 * kind 1 opens a chat channel, and any other kind opens the website in the user's language.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutDreammakersLayout

class DeveloperLinkListener(val layout: SettingAboutDreammakersLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> layout.openUrl("https://docs.vendor.example/FAQ")
            1 -> layout.openUrl("http://pf.kakao.com/_channel")
            else -> {
                // This uses the same language mapping as the website listener: only ko, ja and
                // zh-hans are localized, and every other code falls back to the default site.
                val url = when (layout.language) {
                    "ko" -> "https://www.vendor.example/ko"
                    "ja" -> "https://www.vendor.example/ja"
                    "zh-hans" -> "https://www.vendor.example/zh-hans"
                    else -> "https://www.vendor.example"
                }
                layout.openUrl(url)
            }
        }
    }
}
