/*
 * Owns the password form itself. After inflation it binds the title, subtitle, bottom containers,
 * warning text, password field and Next button, and wires the field and buttons to listeners that
 * are given this layout. Every text change recomputes whether Next is enabled, using the
 * non-strict password rule. Submitting revalidates the text with useStrictMode and then either
 * hands it to actionListener.onPasswordSubmitted or shows a toast, so the parent decides what the
 * password is used for.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.textfield.TextInputLayout
import app.education2.EduClient
import app.education2.EmailCheckResult
import app.passwordinput.EditorActionListener2
import app.passwordinput.EduClickListener
import app.passwordinput.FocusSelectListener
import app.passwordinput.KeyEnterListener

// 비밀번호 입력 화면의 실제 UI와 로직을 담당하는 레이아웃 View입니다.
class BelvirixEduPasswordInputUILayout
// (생성자는 XML로 뷰를 인플레이션할 때 필수입니다.)
public constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * 이 레이아웃 내부의 동작(비밀번호 입력, 비밀번호 찾기)을 상위에게 알리기 위한 인터페이스
     */
    interface InputActionListener {
        fun onPasswordSubmitted(inputPw: String)
        fun onFindPassword()
    }

    // Set by the parent page. When it is null, a valid submit is dropped silently.
    var actionListener: InputActionListener? = null

    private var titleView: TextView? = null
    private var subTitleView: TextView? = null
    private var loginContainer: ViewGroup? = null
    private var registerContainer: ViewGroup? = null
    private var wrongPasswordView: TextView? = null
    private var passwordLayout: TextInputLayout? = null
    var passwordEdit: EditText? = null
    private var nextButton: Button? = null

    // Only submitPassword uses this flag. The setter refreshes the button state on every
    // assignment, even when the value is unchanged.
    var useStrictMode: Boolean = false
        set(value) {
            field = value
            updateNextButtonState()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById<View>(R.id.id_title) as? TextView
        subTitleView = findViewById<View>(R.id.id_subtitle) as? TextView
        loginContainer = findViewById<View>(R.id.id_bottom_container_login) as? ViewGroup
        registerContainer = findViewById<View>(R.id.id_bottom_container_register) as? ViewGroup
        wrongPasswordView = findViewById(R.id.id_wrongpassword_caustion)

        // 비밀번호 찾기 버튼
        findViewById<TextView>(R.id.id_find_password)?.setOnClickListener(EduClickListener(this, 0))

        // 비밀번호 입력 필드 및 레이아웃
        passwordLayout = (findViewById<View>(R.id.etPasswordLayout) as? TextInputLayout)?.apply {
            // The end icon is tinted with the main text color here, and setPasswordToggleIconColor
            // can override that tint later.
            val tintColor = ContextCompat.getColor(this@BelvirixEduPasswordInputUILayout.context, R.color.sconnwizard_maintext)
            setEndIconTintList(ColorStateList.valueOf(tintColor))
        }

        passwordEdit = findViewById<View>(R.id.id_edit_password) as? EditText

        passwordEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every edit, including programmatic setText calls, so the enabled state of
            // Next tracks the current text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 텍스트가 변경될 때마다 'Next' 버튼의 활성화 상태를 업데이트합니다.
                updateNextButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 키 입력 처리
        passwordEdit?.setOnKeyListener(KeyEnterListener(this, 0))

        // 포커스 변경 처리
        val helperTextView = findViewById<View>(R.id.id_edittext_title)
        // The focus listener receives the helper title view and this layout.
        passwordEdit?.onFocusChangeListener = FocusSelectListener(helperTextView, this)

        // 키보드 IME 액션 처리
        passwordEdit?.setOnEditorActionListener(EditorActionListener2(this, 2))

        // Next 버튼
        nextButton = (findViewById<View>(R.id.id_next_btn) as? Button)?.apply {
            setOnClickListener(EduClickListener(this@BelvirixEduPasswordInputUILayout, 1))
        }

        // Sets the initial button state for whatever text the field holds after inflation.
        updateNextButtonState()
    }

    fun setTitleTextRes(@StringRes resId: Int) {
        titleView?.setText(resId)
    }

    fun setSubTitleText(text: String) {
        subTitleView?.text = text
    }


    // Replaces the tint applied in onFinishInflate. Does nothing when the TextInputLayout was not
    // found.
    fun setPasswordToggleIconColor(color: Int) {

        passwordLayout?.setEndIconTintList(ColorStateList.valueOf(color))
    }

    fun setTitleTextSizePx(sizePx: Float) {

        // The size is taken as raw pixels and not scaled.
        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    // 좌우 여백 뷰의 표시 여부를 설정하는 공개 함수
    fun setMarginViewsVisible(visible: Boolean) {
        val leftMargin = findViewById<View>(R.id.id_margin_leftview)
        val rightMargin = findViewById<View>(R.id.id_margin_rightview)
        if (visible) {
            leftMargin?.visibility = VISIBLE
            rightMargin?.visibility = VISIBLE
        } else {
            // GONE is used rather than INVISIBLE, so the margin views take up no space.
            leftMargin?.visibility = GONE
            rightMargin?.visibility = GONE
        }
    }


    // (상위에서 제어하는 각 컨테이너의 가시성을 설정하는 공개 함수)
    fun updateContainerVisibility(showLoginContainer: Boolean, showRegisterContainer: Boolean) {
        loginContainer?.visibility = if (showLoginContainer) VISIBLE else GONE
        registerContainer?.visibility = if (showRegisterContainer) VISIBLE else GONE
        // Every container switch also hides the wrong-password warning, so a warning does not
        // carry over into the other mode.
        wrongPasswordView?.visibility = GONE
    }


    fun updateNextButtonState() {
        val currentPw = passwordEdit?.text?.toString()

        // The button uses the non-strict check. With useStrictMode on, it can therefore be enabled
        // for a password that submitPassword then rejects with a toast. When there is no field, a
        // null text is passed to the check.
        nextButton?.isEnabled = (EduClient.validatePassword(currentPw, false) == EmailCheckResult.VALID)
    }

    private fun getInputPw(): String {
        // Falls back to an empty string when the field was not found or holds no text.
        return passwordEdit?.text?.toString() ?: ""
    }

    fun handleKeyAction(keyCode: Int): Boolean {
        // Only the editor's next action is handled. Returning false lets the
        // system process every other key.
        if (keyCode != EditorInfo.IME_ACTION_NEXT) { // (IME_ACTION_NEXT 이외의 값은 처리하지 않음)
            return false
        }
        // A missing or disabled Next button consumes the action without submitting, so the key
        // press does not fall through to the system.
        val localButton = nextButton
        if (localButton == null || !localButton.isEnabled) {
            return true
        }
        submitPassword()
        return true
    }

    // 입력한 비밀번호를 검사한 뒤 유효하면 상위에 전달하고, 아니면 안내 메시지를 표시합니다.
    fun submitPassword() {
        val pw = getInputPw()

        // Revalidated here because the enable check ignores strict mode.
        val passwordReason = EduClient.validatePassword(pw, useStrictMode)

        if (passwordReason == EmailCheckResult.VALID) {
            actionListener?.onPasswordSubmitted(getInputPw())
        } else {
            Toast.makeText(context, R.string.sconnwizard_invalidpw_msg_include_notallow_char, Toast.LENGTH_SHORT).show()
        }
    }
}
