/*
 * Shows the wizard's welcome page. After inflation it builds the title from an HTML format string
 * filled with the primary and main text colors as hex. It also forwards Next button clicks to
 * actionListener.onNext, so Next does nothing until an owner sets that listener.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.control.ViewMetrics
import com.belvirix.flexcilnote.edu.R

class BelvirixEduWelcomeLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
    interface WelcomeActionListener {
        fun onNext()
    }
    companion object {
        const val DEFAULT_STATE = 0

    }
    var actionListener: WelcomeActionListener ?= null
    override fun onFinishInflate() {
        super.onFinishInflate()
        val titleText = findViewById<View>(R.id.id_title_text) as? TextView
        val primaryTextColor = resources.getColor(R.color.sconn_primarycolor_text, null)
        val mainTextColor = resources.getColor(R.color.sconnwizard_maintext, null)
        val primaryTextColorHex = ViewMetrics.toHexColor(primaryTextColor)
        val mainTextColorHex = ViewMetrics.toHexColor(mainTextColor)
        // The fallback has the same two %s color placeholders, in the same order, that the format
        // call below fills.
        val conntentfmt = resources.getString(R.string.sconnwizard_welcome_title_fmt) ?: "<font color=\"%s\">예시노트</font><font color=\"%s\">에 오신걸 환영합니다.</font>"
        titleText?.let {
            val finalContent = String.format(conntentfmt, primaryTextColorHex, mainTextColorHex)
            it.text = Html.fromHtml(finalContent, 51)
        }

        val nextButton = findViewById<View>(R.id.id_next_btn) as? Button
        nextButton?.setOnClickListener { actionListener?.onNext() }
    }
}
