/*
 * Builds the page where the user enters the new password. It uses the same input view as the
 * current-password page but turns strict mode on. After inflation it sets the title text and size,
 * icon color and hidden margins. Each submitted password is passed to the stored listener, and
 * then the text field is emptied. If the input view is missing, none of this is wired.
 */
package com.belvirix.flexcilnote.ui.slideup.sconnchangepw

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout
import com.belvirix.flexcilnote.edu.R

class SconnChangePasswordNewPWPageLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var passwordInputLayout: BelvirixEduPasswordInputUILayout? = null
    private var actionListener: NewPasswordActionListener? = null

    fun interface NewPasswordActionListener {
        fun onPasswordEntered(password: String)
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        // The safe cast gives null when the view is absent or has another type, and every step
        // below then does nothing.
        val layout = findViewById<View>(R.id.id_inputpw_layout) as? BelvirixEduPasswordInputUILayout
        this.passwordInputLayout = layout
        if (layout != null) {
            layout.setTitleTextRes(R.string.setting_input_new_pw)
        }
        if (passwordInputLayout != null) {
            // Strict mode is on for this page, unlike the current-password page.
            passwordInputLayout!!.useStrictMode = (true)
        }
        val titleSize =
            getContext().getResources().getDimension(R.dimen.filem_settings_changepw_titletext_size)
        if (passwordInputLayout != null) {
            passwordInputLayout!!.setTitleTextSizePx(titleSize)
        }
        if (passwordInputLayout != null) {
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
                    // The listener runs before the field is cleared, so it receives the typed
                    // text. A null listener means the text is cleared without being passed on.
                    if (actionListener != null) {
                        actionListener!!.onPasswordEntered(inputPw)
                    }
                    // Clearing the field keeps the new password from staying visible after
                    // submission, if both the input layout and its edit field exist.
                    if (passwordInputLayout != null && passwordInputLayout!!.passwordEdit != null) {
                        passwordInputLayout!!.passwordEdit!!.setText("")
                    }
                }

                // A find-password request is ignored on this page.
                public override fun onFindPassword() {
                }
            })
        }
    }

    /**
     * The parameter is non-null, so this setter cannot remove a listener once one is set.
     */
    fun setActionListener(listener: NewPasswordActionListener) {
        actionListener = listener
    }
}
