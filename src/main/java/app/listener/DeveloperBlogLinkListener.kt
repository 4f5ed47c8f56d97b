/*
 * Opens one of two fixed pages through the developer about layout: kind 0 opens a blog, and any
 * other kind opens a notice page.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutDreammakersLayout

class DeveloperBlogLinkListener(val layout: SettingAboutDreammakersLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> layout.openUrl("https://blog.naver.com/sampleblog")
            else -> layout.openUrl("https://docs.vendor.example/notice")
        }
    }
}
