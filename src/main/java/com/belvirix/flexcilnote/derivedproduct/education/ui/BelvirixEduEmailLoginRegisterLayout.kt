/*
 * Hosts a non-swipeable pager of email login and registration pages and serves as the adapter's
 * page navigation listener. Progress requests from pages are forwarded to WizardListener as onNext
 * and onBack. goToPage moves the pager and rebinds the back button for that page. exitFlow fetches
 * the Amplify auth session, builds a UserProfile from the token info and account response, and
 * saves it through EduClient. Every outcome is posted back to run on this view.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.fragment.app.ViewPostRunnable
import response.BelvirixSconnUserAccountResponse
import auth.AuthErrorConsumer
import auth.JwtParser
import auth.SessionTokenConsumer
import auth.UserInfo
import auth.UserProfile
import app.dispatch2.DispatchTask
import app.education2.EduClient
import app.mainui.ViewClickDispatcher
import app.passwordinput.EduBackgroundTask
import com.amplifyframework.core.Amplify
import com.amplifyframework.devmenu.ConsumingClickListener
import com.belvirix.flexcilnote.edu.R

class BelvirixEduEmailLoginRegisterLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    BelvirixEduEmailLoginPagerAdapter.PageNavigationListener {
    var viewPager: BelvirixEduWizardPager? = null

    interface WizardListener {
        fun onNext()
        fun onBack()
        fun onAuthResult(success: Boolean)
    }

    var listener: WizardListener? = null

    /**
     * Showing progress maps to onNext, and dismissing it maps to onBack.
     */
    override fun showProgress() {
        listener?.onNext()
    }

    override fun dismissProgress() {
        listener?.onBack()
    }

    /** 0 leaves the busy state, any other value enters it. */
    fun setLoadingState(state: Int) {
        // For example, setLoadingState(3) calls showProgress, which calls listener.onNext.
        if (state == 0) dismissProgress() else showProgress()
    }

    override fun goToPage(pageIndex: Int) {
        viewPager?.currentItem = pageIndex

        // The pager has already moved when the back button is missing, so only the rebinding is
        // skipped.
        val backButton = findViewById<View>(R.id.id_back_step) as? ImageButton
        if (backButton == null) {
            return
        }
        // The welcome page gets ConsumingClickListener(2), and every other page gets
        // ViewClickDispatcher(1, this).
        backButton.setOnClickListener(
            if (pageIndex == EduPage.WELCOME.value) ConsumingClickListener(2) else ViewClickDispatcher(1, this)
        )
    }

    override fun exitFlow(success: Boolean) {

        val ctx = context

        // Receives the token info and an optional account response. When the response is null,
        // organization and level are saved as null.
        val callBackSessionTokenInfo: (userInfo: UserInfo, __: BelvirixSconnUserAccountResponse?) -> Unit = { tokenInfo, res ->

            val profile = UserProfile()
            profile.userId = tokenInfo.userId
            profile.email = tokenInfo.email
            profile.refreshToken = tokenInfo.name
            if (profile.email != null) {
                profile.session = JwtParser.decode(profile.email!!)
            }

            profile.organization = res?.organization
            profile.level = res?.level

            EduClient.saveAuthInfo(ctx, profile)

            post(EduBackgroundTask(0, this@BelvirixEduEmailLoginRegisterLayout, success))
        }

        // View.post moves the handling onto this view's UI thread.
        val callbackTaskFailed: (String) -> Unit = { msg ->
            post(DispatchTask(msg, 6, this@BelvirixEduEmailLoginRegisterLayout))
        }

        // This callback is shared by SessionTokenConsumer and AuthErrorConsumer, so both error
        // paths reach the same posted task.
        val callbackError: (String) -> Unit = { msg ->
            post(ViewPostRunnable(msg, 10, this@BelvirixEduEmailLoginRegisterLayout))
        }

        // The success flag reaches EduBackgroundTask only on the token path, after saveAuthInfo
        // has run.
        Amplify.Auth.fetchAuthSession(
            SessionTokenConsumer(ctx, callbackTaskFailed, callbackError, callBackSessionTokenInfo),
            AuthErrorConsumer(0, callbackError)
        )
    }

    companion object {
        @JvmStatic
        fun onPagerItemSelected(view: View?) {}
        const val DEFAULT_PAGE: Int = 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        viewPager = findViewById<View>(R.id.id_email_login_pager) as? BelvirixEduWizardPager
        // With swiping off, pages change only through goToPage.
        viewPager?.swipePagingEnabled = false

        // The adapter is set after the pager lookup, and this layout is passed in as its
        // navigation listener.
        viewPager?.setAdapter(BelvirixEduEmailLoginPagerAdapter(context, this))
    }

    fun setActionListener(listener: WizardListener?) {
        this.listener = listener
    }
}
