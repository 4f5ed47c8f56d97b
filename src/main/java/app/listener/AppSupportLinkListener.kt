/*
 * Opens a support page through the about layout: kind 0 uses a Korean help centre only when the
 * language code is exactly "ko" and the default one otherwise, and any other kind opens the
 * attributions page.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutBelvirixLayout

class AppSupportLinkListener(val layout: SettingAboutBelvirixLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> layout.openUrl(if (layout.language == "ko")
                "https://support.vendor.example/hc/ko"
            else
                "https://support.vendor.example")
            else -> layout.openUrl("https://www.vendor.example/android-attributions")
        }
    }
}
