/*
 * Implements the login panel. It wires the id and password fields, the login button and the
 * find-password link to shared listener classes, and prefills the last saved user id. A
 * SoftKeyboardWatcher on the host Activity's window stores the keyboard height, which
 * scrollToFocusedField combines with global view rectangles to scroll the ScrollView so the login
 * button stays visible. The watcher is unregistered on detach. As a Completion, the panel removes
 * findPasswordLayout, and it reports a finished login through its LoginActionListener after hiding
 * itself.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import app.control.SoftKeyboardWatcher
import app.control.ViewMetrics
import app.click.Completion
import app.click.FocusChangeListener
import app.click.LoginActionListener
import app.click.LoginClickListener
import app.click.FocusChangeHandler

/**
 * 로그인 화면
 *
 */
class DMCLoginLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), Completion {
    internal val animationDuration = 250L //250ms

    internal var progressLayout: ViewGroup? = null
    internal var findPasswordLayout: DMCFindPasswordLayout? = null


    private var scrollView: ScrollView? = null

    internal var loginButtonContainer: View? = null


    /**
     * 키보드 높이를 저장하는 변수
     */
    internal var keyboardHeight = 0

    /**
     * 키보드 상태를 감지하는 리스너
     */
    internal var keyboardListener: SoftKeyboardWatcher? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Removes the find-password overlay when it completes. A null findPasswordLayout makes this a
     * no-op.
     */
    override fun onComplete() {
        findPasswordLayout?.let {
            removeView(it)
        }
    }

    private var loginActionListener: LoginActionListener? = null

    /** Hides the panel once it has slid out after a successful login and tells the host. */
    fun gonePanel() {
        // Hiding happens before the callback, so a listener that checks visibility already sees
        // GONE.
        visibility = GONE
        loginActionListener?.onLoggedIn()
    }

    fun hideErrorMessage() {
        // The !! throws if tv_error_message is missing. onFinishInflate calls this method, so
        // inflation fails without that view.
        val tvErrorMessage: TextView = findViewById(R.id.tv_error_message)!!
        tvErrorMessage.visibility = GONE
    }

    fun showErrorMessage(message: String?) {
        val tvErrorMessage: TextView = findViewById(R.id.tv_error_message)!!
        tvErrorMessage.visibility = View.VISIBLE
        tvErrorMessage.text = message
    }


    /**
     * 포커스된 입력 필드로 스크롤
     */
    fun scrollToFocusedField(editText: EditText?) {
        // Nothing is scrolled until onKeyboardShow has stored a positive height.
        if (keyboardHeight <= 0) return

        val statusBarHeight = ViewMetrics.statusBarHeight
        val screenHeight = ViewMetrics.screenSize.height
        val visibleHeight = screenHeight - keyboardHeight          // 키보드를 제외한 visible 영역 높이

        val scrollViewRect = Rect()
        scrollView?.getGlobalVisibleRect(scrollViewRect)

        val scrollViewOffset = scrollView?.scrollY?:0
        val loginBtnRect = Rect()
        loginButtonContainer?.getGlobalVisibleRect(loginBtnRect)
        // Shifts the button's screen rectangle so it is measured from the ScrollView's visible
        // top.
        loginBtnRect.offset(0, -scrollViewRect.top)

        // editText가 없으면 로그인 버튼 기준으로 처리
        if (editText == null) {
            // Example with the button bottom at 900, scrollY 0, screen 1600 and status bar 50. A
            // keyboard of 700 gives visibleHeight 900 and scrollDown -50, so there is no scroll. A
            // keyboard of 900 gives visibleHeight 700 and scrollDown 150, so the view scrolls to
            // 150.
            val scrollDown = loginBtnRect.bottom + scrollViewOffset - visibleHeight - statusBarHeight
            // Only downward moves are made. A target at or above the current scrollY is ignored,
            // so content is never pulled back up.
            if (scrollDown > 0 && scrollDown > scrollViewOffset) {
                scrollView?.smoothScrollTo(0, scrollDown)
            }
        } else {    // editText 기준으로 처리
            val editRect = Rect()
            editText.getGlobalVisibleRect(editRect)
            editRect.offset(0, -scrollViewRect.top)

            // 입력 필드와 로그인 버튼을 한 화면에 모두 보여줄 수 없으면 스크롤하지 않음
            if (loginBtnRect.bottom - editRect.top > visibleHeight) {
                return
            }
            // When both fit, the same button-based target as the null case is used, not the
            // field's own position.
            val scrollDown =
                loginBtnRect.bottom + scrollViewOffset - visibleHeight - statusBarHeight
            if (scrollDown > 0 && scrollDown > scrollViewOffset) {
                scrollView?.smoothScrollTo(0, scrollDown)
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // 키보드 리스너 설정
        val activity = if (context is Activity) context as Activity else null
        // Only an Activity context yields a window. Otherwise no watcher is created,
        // keyboardHeight stays 0, and scrolling stays disabled.
        activity?.window?.let { window ->
            keyboardListener = SoftKeyboardWatcher(
                window = window,
                onKeyboardShow = { height: Int ->
                    keyboardHeight = height
                    // 키보드가 나타나면 로그인 버튼이 보이도록 스크롤
                    scrollToFocusedField(null)
                },
                onKeyboardHide = {
                    keyboardHeight = 0
                    // 키보드가 없을 때는 기본 레이아웃 유지
                }
            )
        }
    }

    override fun onDetachedFromWindow() {
        // 키보드 리스너 해제
        keyboardListener?.let { listener ->
            listener.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener.layoutListener)
        }
        // Removing the watcher's global layout listener from the decor view stops keyboard
        // callbacks from reaching a detached panel, and the reference is dropped so a reattach
        // creates a fresh watcher.
        keyboardListener = null

        super.onDetachedFromWindow()
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        scrollView = findViewById<View>(R.id.id_login_scrollview) as? ScrollView
        progressLayout = findViewById<View>(R.id.id_login_progress_layout) as? ViewGroup
        loginButtonContainer = findViewById(R.id.id_dmc_login_btn_container)
        // 로그인 버튼 클릭 리스너 설정
        loginButtonContainer?.setOnClickListener(LoginClickListener(this, 0))

        // The variable is reused for the password field, so oldEditText is what keeps the id field
        // for focus and prefilling.
        var editText: EditText? = findViewById<View>(R.id.id_edittext_userid) as? EditText
        editText?.onFocusChangeListener = FocusChangeListener(this, editText, 0)
        editText?.addTextChangedListener(
            LoginIdWatcher(editText, this)
        )


        val oldEditText = editText
        editText = findViewById<View>(R.id.id_edittext_password) as? EditText
        editText?.onFocusChangeListener = FocusChangeHandler(this, editText, 0)
        editText?.addTextChangedListener(LoginPasswordWatcher(editText, this))

        // Focus is requested on a later message via post rather than during inflation.
        post {
            oldEditText?.requestFocus()
        }

        // Reads the private dmc_pref preferences and fills the id field only when the saved id is
        // non-empty. setText fires LoginIdWatcher, which marks the field selected. Any failure is
        // printed and otherwise ignored.
        try {
            val sharedPreferences =
                context.getSharedPreferences("dmc_pref", Context.MODE_PRIVATE)
            val userid = sharedPreferences.getString("userid", "")

            userid?.let {
                if (!TextUtils.isEmpty(it)) {
                    oldEditText?.setText(userid)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //비밀번호 찾기 텍스트뷰 클릭.
        val findPassword: TextView? = findViewById<View>(R.id.id_dmc_find_password) as? TextView
        // The same LoginClickListener class serves the login button with 0 and this link with 1.
        findPassword?.setOnClickListener(LoginClickListener(this, 1))

        // The error text starts hidden until showErrorMessage is called.
        hideErrorMessage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // After any size change, the button-based scroll runs on a later message so it reads the
        // new view positions.
        post {
            scrollToFocusedField(null)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)

        // Always returns true, so touches on empty areas are consumed here instead of reaching
        // views behind the panel.
        return true
    }

    fun setLoginActionListener(loginActionListener: LoginActionListener) {
        this.loginActionListener = loginActionListener
    }
}
