/*
 * Opens one of three fixed pages from the settings about screen through the layout's openUrl.
 * Index 0 opens the app's store listing, chosen by the layout's language code. Index 1 opens a
 * video channel, and any other index opens an attributions page.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutDreammakersLayout

class SettingAboutAppClickListener(
    private val aboutLayout: SettingAboutDreammakersLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                // Korean users get the Korean store page; others get the store's default for
                // their language.
                val url = if (aboutLayout.languageCode == "ko") {
                    "https://play.google.com/store/apps/details?id=com.example.notes&hl=ko&gl=US"
                } else {
                    "https://play.google.com/store/apps/details?id=com.example.notes&gl=US"
                }
                // The language check is an exact match, so codes such as "KO" or "ko-KR" get the
                // default page.
                aboutLayout.openUrl(url)
            }
            1 -> {
                aboutLayout.openUrl("https://www.youtube.com/channel/example-channel")
            }
            else -> {
                aboutLayout.openUrl("https://www.notes-app.example/android-attributions")
            }
        }
    }
}
