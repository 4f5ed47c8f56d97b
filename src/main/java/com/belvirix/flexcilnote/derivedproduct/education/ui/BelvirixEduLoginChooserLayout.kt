/*
 * Shows the login choices, colors the title and subtitle from HTML format strings, and makes the
 * terms and privacy links tappable. The Apple and Google rows get
 * LoginChooserCallbackClickListener instances with indices 0 and 1, and the back button calls
 * onBackStep. The email option toggles the selection of the show/hide image. updateEmailVisibility
 * reads that selection to show or hide the email login view and to bind or unbind its onEmailLogin
 * click. It runs once at the end of onFinishInflate and again after every toggle.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics
import app.passwordinput.LoginChooserClickListener

class BelvirixEduLoginChooserLayout(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    interface LoginChooserListener {
        fun onAppleLogin()
        fun onGoogleLogin()
        fun onEmailLogin()
        fun onBackStep()
    }

    companion object {
        private const val DEFAULT_FLAG = false
    }

    var actionListener: LoginChooserListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        (findViewById<View>(R.id.id_login_apple))?.setOnClickListener(app.passwordinput.LoginChooserCallbackClickListener(this, 0))
        (findViewById<View>(R.id.id_login_google))?.setOnClickListener(app.passwordinput.LoginChooserCallbackClickListener(this, 1))

        val showHideView = (findViewById<View>(R.id.id_email_login_showhide_btn)) as? ImageView

        (findViewById<View>(R.id.id_login_email_opt))?.setOnClickListener {
            // The selection has to flip first, because updateEmailVisibility reads it to decide
            // what to show.
            showHideView?.setSelected(!showHideView.isSelected)
            updateEmailVisibility()
        }
        (findViewById<View>(R.id.id_back_step))?.let {
            (it as? ImageButton)?.setOnClickListener {
                actionListener?.onBackStep()
            }
        }

        val title = (findViewById<View>(R.id.id_title_textview)) as? TextView
        val pc = resources.getColor(com.belvirix.flexcilnote.edu.R.color.sconn_primarycolor_text, null)
        val mc = resources.getColor(com.belvirix.flexcilnote.edu.R.color.sconnwizard_maintext, null)
        val hc = resources.getColor(com.belvirix.flexcilnote.edu.R.color.sconnwizard_hinttext, null)

        val mainText = resources.getString(com.belvirix.flexcilnote.edu.R.string.sconnwizard_loginchooser_title_fmt)
        // Turns the color resources into hex strings for the font tags.
        val primaryColor = ViewMetrics.toHexColor(pc)
        val mainColor = ViewMetrics.toHexColor(mc)
        val hintColor = ViewMetrics.toHexColor(hc)
        var message = "<font color=\"%s\">" + "스콘의" + "</font><font color=\"%s\"> 로그인 </font><font color=\"%s\">" + "방법을 선택하세요." + "</font>"
        if (mainText != null) {
            message = mainText
        }
        // Fills the placeholders in order with the main, primary and main colors.
        title?.text = Html.fromHtml(String.format(message, mainColor, primaryColor, mainColor), 51)

        val shortText = (findViewById<View>(R.id.id_subtitle_getfree_textview)) as? TextView
        var orgShortMessage = resources.getString(com.belvirix.flexcilnote.edu.R.string.edu_try_getfreelicense)
        if (orgShortMessage == null) {
            orgShortMessage = "<font color=\"%s\">To get a full access, you need to request for license.</font><font color=\"%s\"> Get free licenses ></font>"
        }
        // Here the two placeholders get the hint color, then the main color.
        shortText?.text = Html.fromHtml(String.format(orgShortMessage, hintColor, mainColor), 51)

        (findViewById<View>(R.id.id_subtitle_getfree_textview))?.let {
            // Opens the page to get free licences.
            (it as? TextView)?.setOnClickListener(LoginChooserClickListener(this, 1))
        }

        (findViewById<View>(R.id.id_bottom_textview))?.let {
            (it as? TextView)?.let {
                it.isClickable = true
                val linkTerms = resources.getString(com.belvirix.flexcilnote.edu.R.string.sconnwizard_terms_link_url)
                val privacyUrl = resources.getString(com.belvirix.flexcilnote.edu.R.string.sconnwizard_privacypolicy_link_url)
                val tempString2 = resources.getString(com.belvirix.flexcilnote.edu.R.string.sconnwizard_term_and_privacypolicy_link_fmt)
                // The terms URL fills the first placeholder and the privacy URL the second.
                val mainMessage = String.format(tempString2, linkTerms, privacyUrl)
                // Without LinkMovementMethod the links in the HTML would show but would not react
                // to taps.
                it.movementMethod = LinkMovementMethod.getInstance()

                it.text = Html.fromHtml(mainMessage, 51)
            }
        }

        // Applies the image's current selection to the email view before any toggle.
        updateEmailVisibility()
    }

    ///////////////// 유틸 /////////////////
    fun updateEmailVisibility() {
        val showHideView =
            (findViewById<View>(R.id.id_email_login_showhide_btn)) as? ImageView
        // If the show/hide image is missing, DEFAULT_FLAG keeps the email view hidden.
        val isVisibleTarget = showHideView?.isSelected ?: DEFAULT_FLAG
        (findViewById<View>(R.id.id_login_email))?.let {
            if (isVisibleTarget) {
                it.visibility = View.VISIBLE
                it.setOnClickListener {
                    actionListener?.onEmailLogin()
                }
            } else {
                // INVISIBLE keeps the view's space in the layout. The empty listener replaces the
                // earlier one, so a hidden view no longer calls onEmailLogin.
                it.visibility = View.INVISIBLE
                it.setOnClickListener {}
            }
        }
    }
}
