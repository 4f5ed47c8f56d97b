/*
 * Collects a new password for the reset flow and passes it on only when
 * EduClient.validatePassword, with empty input disallowed, returns VALID. After inflation the view
 * finds its EditText and Next button. It routes three submit paths to submitPassword: a button
 * click, a hardware Enter key-down and an IME editor action. Every text change calls
 * updateNextButton, which enables the button only for a VALID result. Owners must set
 * actionListener to receive the password, and an invalid submission shows a short toast instead.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import app.education2.EduClient
import app.education2.EmailCheckResult
import com.belvirix.flexcilnote.edu.R

class BelvirixEduResetPasswordLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
    var passwordEditText: EditText? = null
    var nextButton: Button? = null
    /**
     * Receives the password from submitPassword; while it is null, a valid submission is dropped
     * without feedback.
     */
    var actionListener: PasswordValidListener?= null

    companion object {
        const val DEFAULT_STATE = 0
    }


    interface PasswordValidListener {
        fun onPasswordValid(password: String)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()


        // Children exist only once inflation finishes, so they are looked up here. A missing or
        // mistyped view leaves the field null, and its wiring is skipped.
        passwordEditText = findViewById<View>(R.id.id_edit_password) as? EditText
        passwordEditText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Enter on a hardware keyboard submits the password
        passwordEditText?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                submitPassword()
                true
            } else {
                false
            }
        }
        // Every editor action submits, whatever its action ID.
        passwordEditText?.setOnEditorActionListener { _, _, _ ->
            submitPassword()
            true
        }

        nextButton = findViewById<View>(R.id.id_next_btn) as? Button
        nextButton?.setOnClickListener { submitPassword() }

        // Sets the starting enabled state from the field's initial text, since the watcher fires
        // only on later edits.
        updateNextButton()
    }

    fun updateNextButton() {
        val password = passwordEditText?.text?.toString()
        val isValidPassword = EduClient.validatePassword(password, allowEmpty = false) == EmailCheckResult.VALID
        nextButton?.isEnabled = isValidPassword
    }

    fun submitPassword() {
        // If the field was never found, the submit is ignored and no toast appears.
        val text = passwordEditText?.text ?: return
        val password = text.toString()
        // Uses allowEmpty = false, like updateNextButton, so an empty password never passes here,
        // whichever way it was submitted.
        val valid = EduClient.validatePassword(password, allowEmpty = false) == EmailCheckResult.VALID
        if (valid) {
            actionListener?.onPasswordValid(password)
        } else {
            val ctx = context
            Toast.makeText(ctx, R.string.sconnwizard_invalidpw_msg_include_notallow_char, Toast.LENGTH_SHORT).show()
        }
    }
}
