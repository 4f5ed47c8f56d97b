/*
 * Hosts the password step of an email sign-in or sign-up flow. After inflation it finds its child
 * BelvirixEduPasswordInputUILayout, sets it up for the current mode, and turns that layout's
 * submit and find-password events into Amplify Auth or EduClient calls. The email and isSignIn
 * fields are shared state that each step reads when it runs. Progress is shown through
 * actionListener right before each auth request. The public notify and post methods at the end
 * give the result handlers a way to end the busy state or move the flow on.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import auth.AuthResultConsumer2
import auth.SignInErrorConsumer
import auth.SignUpConsumer
import auth.SignUpResultConsumer
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.belvirix.flexcilnote.edu.R
import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.passwordinput.PasswordPageErrorAction
import app.passwordinput.PasswordPageFailAction
import app.passwordinput.PasswordPageStartAction
import app.passwordinput.PasswordErrorHandler
import app.passwordinput.PasswordFailureHandler
import app.passwordinput.PasswordPageSubmitAction
import app.passwordinput.PasswordSubmitAction

class BelvirixEduPasswordInputPageLayout
public constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    // Implemented by the screen that hosts this page. onShowProgress is called right before each
    // sign-in or sign-up request.
    interface ActionListener {
        fun onShowProgress()
        fun onDismissProgress()
        /** Signed in: the flow goes on to fetch the session. */
        fun onVerificationRequired()
        /** Signed up: the emailed code must be confirmed, then [pw] signs in. */
        fun onNeedVerifyStep(pw: String)
    }

    var actionListener: ActionListener? = null
    // Used in several places: as the subtitle text, as the Amplify username for both sign-in and
    // sign-up, as the email attribute on sign-up, and as the address checked by find-password.
    // Changing it after inflation needs an updateModeUi call to refresh the subtitle.
    var email: String = ""

    // False, the default, means sign-up mode. onFinishInflate applies it only once, so a later
    // change needs updateModeUi. onPasswordSubmitted reads it again on every submit.
    var isSignIn: Boolean = false


    var uiLayout: BelvirixEduPasswordInputUILayout? = null

    // 로그인/회원가입 모드에 맞게 제목, 안내 문구, 하단 컨테이너를 갱신합니다.
    fun updateModeUi() {
        // Sign-up turns on strict password rules, which submitPassword in the UI layout enforces
        // before forwarding the password. Sign-in uses the non-strict rule.
        if (!isSignIn) {
            // 회원가입 모드
            uiLayout?.setTitleTextRes(R.string.sconnwizard_inputpassword_register_title)
            if (email.isNotEmpty()) {
                val base = resources.getString(R.string.sconnwizard_inputpassword_register_subtitle_hint_fmt)
                uiLayout?.setSubTitleText(String.format(base, email))
            }
            uiLayout?.useStrictMode = true
            uiLayout?.updateContainerVisibility(showLoginContainer = false, showRegisterContainer = true)
        } else {
            // 로그인 모드
            uiLayout?.setTitleTextRes(R.string.sconnwizard_inputpassword_title)
            if (email.isNotEmpty()) {
                val base = resources.getString(R.string.sconnwizard_inputpassword_subtitle_hint_fmt)
                uiLayout?.setSubTitleText(String.format(base, email))
            }
            uiLayout?.useStrictMode = false
            uiLayout?.updateContainerVisibility(showLoginContainer = true, showRegisterContainer = false)
        }

        uiLayout?.updateNextButtonState()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Child views finish inflating before this callback, so the UI layout is already bound
        // here. If the id is missing or the view has another type, uiLayout stays null and every
        // uiLayout?. call below does nothing.
        uiLayout = findViewById<View>(R.id.id_inputpw_layout) as? BelvirixEduPasswordInputUILayout

        uiLayout?.actionListener = object : BelvirixEduPasswordInputUILayout.InputActionListener {

            override fun onPasswordSubmitted(inputPw: String) {
                // The mode is captured at submit time, and that value alone decides whether this
                // submit signs in or signs up.
                val isLoginMode = isSignIn
                actionListener?.onShowProgress()
                if (isLoginMode) {
                    val e = email
                    val p = inputPw
                    // All three handlers receive this page. The same onSuccess and onFailed
                    // instances go to both the result consumer and the error consumer.
                    val onSuccess = PasswordPageStartAction(this@BelvirixEduPasswordInputPageLayout)
                    val onFailed = PasswordPageFailAction(this@BelvirixEduPasswordInputPageLayout)
                    val onError = PasswordPageErrorAction(this@BelvirixEduPasswordInputPageLayout)
                    Amplify.Auth.signIn(e, p,
                        AuthResultConsumer2(onSuccess, onFailed, 1),
                        SignInErrorConsumer(e, p, onSuccess, onError, onFailed)
                    )
                } else {
                    // --- 회원가입 (Sign Up) ---
                    val page = this@BelvirixEduPasswordInputPageLayout
                    val context = page.context
                    val e = email

                    val onSuccess = PasswordPageSubmitAction(page) // (회원가입 성공)
                    val onNeedVerifyStep = PasswordSubmitAction(page, inputPw) // (인증 필요)
                    val onFailed = PasswordFailureHandler(page)
                    val onError = PasswordErrorHandler(page) // (오류 메시지)

                    val attributes = ArrayList<AuthUserAttribute>()
                    attributes.add(AuthUserAttribute(AuthUserAttributeKey.email(), e))
                    // locales.get(0) is the user's first-choice locale; for example, a Korean
                    // locale yields "ko", which is sent as the locale attribute. The isNotEmpty
                    // check skips a locale that has no language.
                    try {
                        val key = AuthUserAttributeKey.locale()
                        val language = context.resources.configuration.locales.get(0).language
                        if (language.isNotEmpty()) {
                            attributes.add(AuthUserAttribute(key, language))
                        }
                    } catch (ex: Exception) {
                        // 언어 정보를 가져오지 못하면 속성에서 생략합니다.
                    }
                    val options = AuthSignUpOptions.builder().userAttributes(attributes).build()
                    // onNeedVerifyStep holds the typed password and is passed to both consumers.
                    Amplify.Auth.signUp(e, inputPw, options,
                        SignUpResultConsumer(1, onNeedVerifyStep, onFailed, onSuccess),
                        SignUpConsumer(onNeedVerifyStep, onError, 0)
                    )
                }
            }

            override fun onFindPassword() {
                val state = email
                // Without an email no request is sent, and the user gets no feedback.
                if (state.isEmpty()) return


                // The registration check runs on Dispatchers.IO. Each callback starts a new
                // coroutine on Dispatchers.Main, so the follow-up work runs on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val page = this@BelvirixEduPasswordInputPageLayout
                    val context = page.context
                    val email = page.email

                    EduClient.checkRegisteredEmail2(
                        context = context, email = email,
                        failCallback = { errorMsg ->
                            CoroutineScope(Dispatchers.Main).launch(
                                block = PasswordFindFirstToastCoroutine(page, errorMsg)
                            )
                        },
                        exceptionCallback = { errorMsg ->
                            CoroutineScope(Dispatchers.Main).launch(
                                block = PasswordFindSecondToastCoroutine(page, errorMsg)
                            )
                        },
                        callback = { isRegistered, unsupportedDomain ->
                            CoroutineScope(Dispatchers.Main).launch {
                                findPassword(unsupportedDomain, page)
                            }
                        }
                    )
                }
            }
        }

        // Margins are always shown on this page. After that, the default mode's title, subtitle,
        // containers and button state are applied.
        uiLayout?.setMarginViewsVisible(true)
        updateModeUi()
    }

    /** The sign-in or sign-up call has answered: the busy state ends. */
    fun notifyPageDismissed() {
        actionListener?.onDismissProgress()
    }

    // 등록된 리스너에 인증 단계 진행을 알립니다.
    fun notifyVerificationRequired() {
        actionListener?.onVerificationRequired()
    }

    // 메시지를 UI 스레드에서 리스너로 전달합니다.
    fun postErrorMessage(message: String) {
        // post queues the block on this view's UI thread, so the method can be called from a
        // background callback. The toast and the progress dismissal happen together there.
        post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            actionListener?.onDismissProgress()
        }
    }

    // The useStrictMode setter re-evaluates the Next button immediately.
    fun setUseStrictMode(useStrict: Boolean) {
        uiLayout?.useStrictMode = useStrict
    }
}
