/*
 * Routes a click on the about settings screen to the URL that the layout's openUrl opens, with the
 * target fixed by the option given at construction.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingAboutBelvirixLayout

/**
 * SettingAboutBelvirixLayout 리소스를 클릭했을 때,콜백받기 위한 클래스입니다.
 */
class AboutClickListener(private val layout: SettingAboutBelvirixLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            // Option 0 opens the terms page, using the Korean path only when the layout language
            // is exactly "ko" and the default path for any other value; every other option opens
            // the social page.
            0 -> {
                layout.openUrl(
                    if (layout.language == "ko") {
                        "https://www.notesapp.example/ko/terms_of_use_edu/"
                    } else {
                        "https://www.notesapp.example/terms_of_use_edu/"
                    }
                )
            }
            else -> layout.openUrl("https://www.facebook.com/notesapp")
        }
    }
}
