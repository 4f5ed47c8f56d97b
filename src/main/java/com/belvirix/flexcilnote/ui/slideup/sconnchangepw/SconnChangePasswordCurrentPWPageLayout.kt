/*
 * Builds the page where the user enters the current password. After inflation it configures the
 * embedded password input view: title text and size, non-strict mode, toggle icon color, hidden
 * margin views and container visibility. Each submitted password is relayed to whichever listener
 * setActionListener last stored. Every configuration step is skipped when the input view is
 * missing or has another type.
 */
package com.belvirix.flexcilnote.ui.slideup.sconnchangepw

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout
import com.belvirix.flexcilnote.edu.R

class SconnChangePasswordCurrentPWPageLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var actionListener: CurrentPasswordActionListener? = null
    private var passwordInputLayout: BelvirixEduPasswordInputUILayout? = null

    /**
     * This is a fun interface, so callers can pass a lambda.
     */
    fun interface CurrentPasswordActionListener {
        fun onPasswordEntered(password: String)
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        // The safe cast gives null when the view is absent or has another type, and that null
        // disables all the setup below.
        val layout = findViewById<View>(R.id.id_inputpw_layout) as? BelvirixEduPasswordInputUILayout
        this.passwordInputLayout = layout
        if (layout != null) {
            layout.setTitleTextRes(R.string.setting_input_current_pw)
        }
        val titleSize =
            getContext().getResources().getDimension(R.dimen.filem_settings_changepw_titletext_size)
        if (passwordInputLayout != null) {
            // Strict mode is off here, while the new-password page turns it on.
            passwordInputLayout!!.useStrictMode = (false)
        }
        if (passwordInputLayout != null) {
            passwordInputLayout!!.setTitleTextSizePx(titleSize)
        }
        if (passwordInputLayout != null) {
            // With a null theme, the color is resolved without theme attributes.
            val iconColor = getResources().getColor(R.color.colorPrimary, null as Resources.Theme?)
            passwordInputLayout!!.setPasswordToggleIconColor(iconColor)
        }
        if (passwordInputLayout != null) {
            passwordInputLayout!!.setMarginViewsVisible(false)
        }
        if (passwordInputLayout != null) {
            passwordInputLayout!!.updateContainerVisibility(false, false)
        }
        if (passwordInputLayout != null) {
            passwordInputLayout!!.actionListener = (object : BelvirixEduPasswordInputUILayout.InputActionListener {
                public override fun onPasswordSubmitted(inputPw: String) {
                    // The listener is read when the password is submitted, so one set after
                    // inflation still receives it. A null listener drops the submission.
                    if (actionListener != null) {
                        actionListener!!.onPasswordEntered(inputPw)
                    }
                }

                // A find-password request from the input view is ignored on this page.
                public override fun onFindPassword() {
                }
            })
        }
    }

    fun setActionListener(listener: CurrentPasswordActionListener?) {
        this.actionListener = listener
    }
}
