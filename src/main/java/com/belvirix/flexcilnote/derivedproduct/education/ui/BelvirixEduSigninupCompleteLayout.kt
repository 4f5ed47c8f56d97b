/*
 * Fills the sign-in/up completion screen with two HTML-formatted subtitles. Their colors come from
 * color resources, converted to hex strings by ViewMetrics.toHexColor. The first subtitle is set
 * only when EduClient.loadAuthInfo yields a non-null sessionToken, and the second is always built
 * from its own format with three colors. It runs after inflation and can be called again, as the
 * wizard step does after an email login succeeds, to refresh the text.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.control.ViewMetrics
import app.education2.EduClient
import com.belvirix.flexcilnote.edu.R

class BelvirixEduSigninupCompleteLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
    fun showCompletionText() {
        val primaryTextColor = resources.getColor(R.color.sconn_primarycolor_text, null)
        val subColor = resources.getColor(R.color.sconnwizard_subtext, null)
        val guideTextColor = resources.getColor(R.color.sconnwizard_hinttext, null)
        val primaryTextColorHex = ViewMetrics.toHexColor(primaryTextColor)
        val subColorHex = ViewMetrics.toHexColor(subColor)
        val guideTextColorHex = ViewMetrics.toHexColor(guideTextColor)
        // Any exception from loading auth info, formatting or HTML parsing is printed and
        // swallowed. A failure in the first block therefore also leaves the second subtitle unset.
        try {
            val context = context
            val session = EduClient.loadAuthInfo(context)
            val sessionEmail = session?.sessionToken
            if (sessionEmail != null) {
                val subtitlefmtStr = context.resources.getString(R.string.sconnwizard_sconn_signinup_complete_subtitle_fmt)
                // The argument order must match the resource's placeholders: primary color, then
                // sessionToken, then sub color.
                val subtitleTextFinal = String.format(subtitlefmtStr, primaryTextColorHex, sessionEmail, subColorHex)


                val titleText1 = findViewById<View>(R.id.id_signinup_subtitle_text) as? TextView
                titleText1?.text = Html.fromHtml(subtitleTextFinal, 51)

            }

            val titleText2 = findViewById<View>(R.id.id_signinup_subtitle_text2) as? TextView
            val subtitlefmtStr2 = context.resources.getString(R.string.sconnwizard_sconn_signinup_complete_subtitle_fmt2)
            // The primary color fills both the first and the third placeholder, with the hint
            // color between them.
            val subtitleTextFinal2 = String.format(subtitlefmtStr2, primaryTextColorHex, guideTextColorHex, primaryTextColorHex)
            titleText2?.text = Html.fromHtml(subtitleTextFinal2, 51)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        showCompletionText()
    }

}
