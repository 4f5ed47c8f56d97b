/*
 * Lays out a slide-up review prompt with positive and negative buttons and a content area whose
 * background image depends on the device's first locale. All the work happens once in
 * onFinishInflate: the buttons are found and given click listeners, then the locale is reduced to
 * a language key that picks one background resource. The slide action controller is only stored
 * here, through the field or its setter.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.listener.SlideUpMarker
import com.belvirix.flexcilnote.edu.R

class ReviewLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField var slideActionController: SlideActionController? = null

    /**
     * 슬라이드 액션 컨트롤러 설정
     */
    fun setSlideActionController(controller: SlideActionController?) {
        slideActionController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        
        // 긍정적 리뷰 버튼
        val positiveButton = findViewById<View>(R.id.id_review_positive) as? ImageButton
        positiveButton?.setOnClickListener {
        }
        
        // 부정적 리뷰 버튼
        val negativeButton = findViewById<View>(R.id.id_review_negative) as? ImageButton
        negativeButton?.setOnClickListener {
        }

        // 리뷰 콘텐츠 배경 설정
        val reviewContent = findViewById<LinearLayout>(R.id.id_review_content)
        // Only the first locale decides the background: its language code, or zh_tw / zh_hk for
        // Traditional Chinese, matched as a plain string against the cases below.
        val locale = context.resources.configuration.locales[0]
        // Script is checked before country, so zh-Hant-HK yields zh_tw. zh-HK without a script
        // yields zh_hk, zh-CN yields plain zh, and en-US yields en, which falls to the else case.
        val language = when {
            locale.language == "zh" && locale.script == "Hant" -> "zh_tw"
            locale.language == "zh" && locale.country in setOf("TW", "HK") -> "zh_" + locale.country.lowercase()
            else -> locale.language
        }
        when (language) {
            "ko" -> {
                reviewContent?.setBackgroundResource(2131166605)
            }
            "zh", "zh_cn" -> {
                reviewContent?.setBackgroundResource(2131166601)
            }
            "ja" -> {
                reviewContent?.setBackgroundResource(2131166604)
            }
            "zh_tw", "zh_hk" -> {
                reviewContent?.setBackgroundResource(2131166602)
            }
            else -> {
                reviewContent?.setBackgroundResource(2131166603)
            }
        }
    }

    fun setReviewActionListener(listener: SlideUpMarker?) {
    }
}
