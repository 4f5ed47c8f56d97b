/*
 * Collects a verification code and passes it, with the stored email, to an EmailVerifyListener.
 * onFinishInflate looks up the child views and wires them. Text changes decide whether the submit
 * button is enabled. The button, a hardware Enter and editor actions all call submitCode. Resend
 * taps reach the listener at most once per cooldown window, tracked in cooldownStart. Callers set
 * actionListener and call setVerifyInfo before a code is submitted, and report send results
 * through handleSendResult or notifySendError, which show them as toasts on the UI thread.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BelvirixEduEmailVerifyLayout(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    enum class VerifyActionType(value: Int) {
        NONE(-1),
        REGISTER_ACCOUNT(0),
        RESET_PASSWORD(1)
    }

    interface EmailVerifyListener {
        fun onShowProgress()
        fun onDismissProgress()
        fun onResendCode()
        fun onVerifyCode(email: String, code: String)
    }

    companion object {
        private const val INITIAL_EMAIL = ""
    }

    var mode: VerifyActionType = VerifyActionType.NONE
    /**
     * Sent as the first argument of onVerifyCode; it keeps its initial value until setVerifyInfo
     * runs.
     */
    var email: String = INITIAL_EMAIL
    var actionListener: EmailVerifyListener? = null

    @JvmField var codeInput: EditText? = null
    var submitButton: Button? = null

    var cooldownText: TextView? = null
    /**
     * Wall-clock time of the last accepted resend, or null before the first, so the first tap
     * always goes through.
     */
    var cooldownStart: Long? = null
    /**
     * Three minutes, that is 180000 ms.
     */
    val cooldownMillis = (3 * 60 + 0) * 1000L

    override fun onFinishInflate() {
        super.onFinishInflate()
        val titleView = findViewById<View>(R.id.id_title) as? TextView
        val keyboardContainer = findViewById<View>(R.id.id_bottom_container_verifyemail) as? ViewGroup

        codeInput = findViewById<View>(R.id.id_edit_verifycode) as? EditText
        codeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitButton()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        codeInput?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // Only ACTION_UP submits, so one key press submits once; the down event returns
                // false and passes on.
                submitCode()
                true
            } else {
                false
            }
        }
        // Any editor action submits, whatever its action id, except a hardware Enter, which the
        // key listener handles.
        codeInput?.setOnEditorActionListener { _, _, event ->
            if (event == null || event.keyCode != KeyEvent.KEYCODE_ENTER) submitCode()
            // Returning true consumes every editor action, so the default handling never runs.
            true
        }

        // 재시도 칸
        cooldownText = findViewById<View>(R.id.id_resend_code_cooltime_textview) as? TextView
        (findViewById<View>(R.id.id_resend_code_btn) as? TextView)?.setOnClickListener {
            // Resend is accepted only while no cooldown is running. The start time is recorded
            // before the listener is notified.
            val start = cooldownStart
            // Example: with start at t, a tap at t+100000 gives 100000 < 180000 and is ignored; a
            // tap at t+180000 or later is accepted.
            if (start == null || System.currentTimeMillis() - start >= cooldownMillis) {
                // 쿨타임으로 세팅
                cooldownStart = System.currentTimeMillis()
                actionListener?.onResendCode()
            }
        }

        val editTitle = findViewById<View>(R.id.id_id_edit_title)
        codeInput?.setOnFocusChangeListener { _, hasFocus ->
            editTitle?.isSelected = hasFocus
        }

        submitButton = findViewById<View>(R.id.id_next_btn) as? Button
        submitButton?.setOnClickListener {
            submitCode()
        }
        // Sets the starting state, because the watcher fires only when the text changes.
        updateSubmitButton()
    }

    /** Sets the address the code went to and what confirming it does. */
    fun setVerifyInfo(email: String, mode: VerifyActionType) {
        this.email = email
        this.mode = mode
    }

    /**
     * The length is not checked here, so Enter and editor actions send whatever is typed; nothing
     * is sent if the field or the listener is missing.
     */
    fun submitCode() {
        codeInput?.text?.toString()?.let {
            actionListener?.onVerifyCode(email, it)
        }
    }

    fun updateSubmitButton() {
        val code = codeInput?.text?.toString()
        // Enabled only for exactly six characters; a missing field gives null and disables the
        // button.
        submitButton?.isEnabled = code != null && code.length == 6
    }

    /////// 유틸 ///////////////
    fun formatCooldown(millis: Long): String {
        // Example: 185000 gives 0 hours, 3 minutes with 5000 left, then 5 seconds. Only minutes
        // and seconds reach the format string, as (3, 5).
        val hours = (millis / 3.6E6f).toInt()
        var remainingMillis = millis - hours * 3600000
        val minutes = (remainingMillis / (60 * 1000.0f)).toInt()
        remainingMillis -= minutes * 60 * 1000
        val seconds = (remainingMillis / 1000).toInt()
        return context.resources.getString(R.string.sconnwizard_sconn_verifycode_cooltime_fmt)
            .format(minutes, seconds)
    }

    fun notifySendError(code: Int, errorMessage: String) {
        // Code -1 shows the localized too-many-requests string; any other code shows the message
        // followed by the code, such as "Failed : 500".
        CoroutineScope(Dispatchers.Main).launch {
            if (code == -1) {
                showError(context.getString(R.string.sconnwizard_toomany_call_verifycode_send))
            } else {
                showError("$errorMessage : $code")
            }
        }
    }

    fun handleSendResult(code: Int, errorMessage: String) {
        if (code == -1) {
            post {
                Toast.makeText(context, R.string.sconnwizard_toomany_call_verifycode_send, Toast.LENGTH_SHORT).show()
            }
            return
        }
        showError("$errorMessage : $code")
    }

    fun showError(errorMessage: String) {
        // View.post runs the toast on the UI thread, so callers may be on any thread.
        post {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
