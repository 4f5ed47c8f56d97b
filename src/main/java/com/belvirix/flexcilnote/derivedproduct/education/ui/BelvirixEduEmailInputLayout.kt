/*
 * Collects an email address, keeping the Next button enabled only while the trimmed text matches
 * Patterns.EMAIL_ADDRESS. Next checks the address again, then calls
 * EduClient.checkRegisteredEmail2 on an IO coroutine. The three callback classes take the results
 * and each launches its follow-up on the Main dispatcher, so the work that touches the layout
 * leaves the IO thread.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import app.click.FocusChangeListener
import app.education2.EduClient
import app.passwordinput.EditorActionListener2
import app.passwordinput.EduKeyListener
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BelvirixEduEmailInputLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    internal var inputView: EditText? = null
    var nextButton: Button? = null

    interface Listener {
        fun onEmailSubmitted(email: String)
    }

    internal var actionListener: Listener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Safe casts leave these null when the id is absent, and every later use is null-guarded.
        inputView = findViewById<View>(R.id.id_edit_email) as? EditText
        nextButton = findViewById<View>(R.id.id_next_btn) as? Button

        nextButton?.setOnClickListener {
            onNextStep()
        }

        // Email 입력 검증: 입력 상태에 따라 NEXT 버튼 활성/비활성
        inputView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // nothing to do
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // nothing to do
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, including paste and clear, so the button state always
                // follows the current text.
                updateNextButtonState()
            }
        })

        inputView?.setOnKeyListener(EduKeyListener(this, 0))
        inputView?.setOnEditorActionListener(EditorActionListener2(this, 0))

        inputView?.onFocusChangeListener =
            FocusChangeListener(findViewById<View>(R.id.id_id_edit_title), this, 1)

        // Sets the initial state, so an empty field starts with Next disabled.
        updateNextButtonState()
    }

    fun onNextStep() {
        val email = inputView?.text?.toString()?.trim()
        // onNextStep is public, so validation repeats here instead of relying on the button being
        // disabled.
        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(context, "Invalid Email Address", Toast.LENGTH_SHORT).show()
            return
        }

        // Context is read once on the UI thread before the coroutine runs.
        val ctx = context

        // Each call creates a new scope, so repeated taps start independent checks.
        CoroutineScope(Dispatchers.IO).launch {
            EduClient.checkRegisteredEmail2(ctx,
                email,
                EmailAuthSuccessCallback(this@BelvirixEduEmailInputLayout),
                EmailAuthErrorCallback(this@BelvirixEduEmailInputLayout),
                EmailAuthResultCallback(this@BelvirixEduEmailInputLayout, email)
            )
        }
    }

    fun setActionListener(listener: Listener?) {
        actionListener = listener
    }

    fun updateNextButtonState() {
        val email = inputView?.text?.toString()?.trim()
        // Same rule as onNextStep: an empty string or a non-matching address disables the button.
        val valid = !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        nextButton?.isEnabled = valid
    }

    companion object {
        const val STATE_DEFAULT: Int = 0
    }

    /**
     * Wraps the success message callback and hands the message to a Main-dispatcher coroutine
     * together with the layout.
     */
    private class EmailAuthSuccessCallback(
        private val layout: BelvirixEduEmailInputLayout
    ) : (String) -> Unit {
        override fun invoke(message: String) {
            CoroutineScope(Dispatchers.Main).launch(block = EmailInputFailureToastCoroutine(layout, message))
        }
    }

    /**
     * Error messages follow the same path, moving to the Main dispatcher with the layout.
     */
    private class EmailAuthErrorCallback(
        private val layout: BelvirixEduEmailInputLayout
    ) : (String) -> Unit {
        override fun invoke(message: String) {
            CoroutineScope(Dispatchers.Main).launch(block = EmailInputNotifyToastCoroutine(layout, message))
        }
    }

    private class EmailAuthResultCallback(
        private val layout: BelvirixEduEmailInputLayout,
        private val email: String
    ) : (Boolean, Boolean) -> Unit {
        /**
         * Only unsupportedDomain, the layout and the submitted email are passed to the coroutine.
         */
        override fun invoke(p1: Boolean, unsupportedDomain: Boolean) {
            CoroutineScope(Dispatchers.Main).launch(block = EmailInputNextStepCoroutine(unsupportedDomain, layout, email))
        }
    }
}
