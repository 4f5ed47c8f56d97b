/*
 * Shows the follow-up prompt after a positive review, laid out like the negative one. The write
 * and cancel buttons both ask the slide action controller to minimize the slide-up sub menu, and
 * the content area gets a locale-dependent background. The work is done once in onFinishInflate,
 * after the child views exist, and the controller should be set before the user taps either
 * button.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.listener.SlideUpMarker
import com.belvirix.flexcilnote.edu.R

class ReviewPositiveLayout(context: Context, attrs: android.util.AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField var slideActionController: SlideActionController? = null

    fun setSlideActionController(controller: SlideActionController?) {
        slideActionController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val writeReviewBtn = findViewById<View>(R.id.id_write_review) as? ImageButton
        // Both buttons share the same action, and a tap made before the controller is set is
        // ignored by the null-safe call.
        writeReviewBtn?.setOnClickListener {
            slideActionController?.minimizeSlideUpSubMenu()
        }

        val cancelReviewBtn = findViewById<View>(R.id.id_cancel_review) as? ImageButton
        cancelReviewBtn?.setOnClickListener {
            slideActionController?.minimizeSlideUpSubMenu()
        }

        // 리뷰 콘텐츠 배경 설정
        val reviewContent = findViewById<LinearLayout>(R.id.id_review_content)
        // Only the first locale decides the background: its language code, or zh_tw / zh_hk for
        // Traditional Chinese, matched as a plain string against the cases below.
        val locale = context.resources.configuration.locales[0]
        // For example, ko-KR gives ko, zh-Hans-CN gives zh, zh-HK with no script gives zh_hk, and
        // an unlisted language such as de falls to the else case.
        val language = when {
            locale.language == "zh" && locale.script == "Hant" -> "zh_tw"
            locale.language == "zh" && locale.country in setOf("TW", "HK") -> "zh_" + locale.country.lowercase()
            else -> locale.language
        }
        when (language) {
            "ko" -> {
                reviewContent?.setBackgroundResource(2131166610)
            }
            "zh", "zh_cn" -> {
                reviewContent?.setBackgroundResource(2131166606)
            }
            "ja" -> {
                reviewContent?.setBackgroundResource(2131166609)
            }
            "zh_tw", "zh_hk" -> {
                reviewContent?.setBackgroundResource(2131166607)
            }
            else -> {
                reviewContent?.setBackgroundResource(2131166608)
            }
        }
    }

    fun setReviewActionListener(listener: SlideUpMarker?) {
    }
}
