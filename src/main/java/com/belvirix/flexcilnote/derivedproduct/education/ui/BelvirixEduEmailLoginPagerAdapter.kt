/*
 * Builds the three pages of an email sign-in flow for a ViewPager: email entry, password entry and
 * code verification. Each page is inflated from a layout and given a listener that passes progress
 * and page changes to the PageNavigationListener. The adapter holds the typed email and password
 * as shared state, and keeps weak references to the password and verify pages so later steps can
 * fill or clear them. On the verify page, a code check runs confirmSignUp through Amplify Auth
 * and, if it succeeds, signs in with the stored password, reporting the outcome through callback
 * classes.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import auth.AuthErrorConsumer2
import auth.AuthResultConsumer2
import auth.SignInErrorConsumer
import auth.SignUpConsumer
import app.passwordinput.EmailVerifyErrorAction
import app.passwordinput.EmailVerifyStartAction
import com.amplifyframework.core.Amplify
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BelvirixEduEmailLoginPagerAdapter(
    val context: Context,
    val navigationListener: PageNavigationListener?
) : PagerAdapter() {

    /**
     * Implemented by the host screen. goToPage takes a PageType value, and exitFlow ends the whole
     * flow with a success flag.
     */
    interface PageNavigationListener {
        fun showProgress()
        fun dismissProgress()
        fun goToPage(page: Int)
        fun exitFlow(isSuccess: Boolean)
    }

    /**
     * Each value is the page's ViewPager position. SIZE is the page count, not a page.
     */
    enum class PageType(val value: Int) {
        INPUT_EMAIL(0),
        INPUT_PASSWORD(1),
        VERIFY_EMAIL(2),
        SIZE(3)
    }

    /**
     * Weak, so the adapter does not keep a removed page alive. Once the page is collected, get()
     * returns null and every call through it is skipped.
     */
    var passwordInputPageRef: WeakReference<BelvirixEduPasswordInputPageLayout>? = null
    var emailVerifyPageRef: WeakReference<BelvirixEduEmailVerifyLayout>? = null

    /**
     * email is read when the verify page is set up. password is set at the verify step, read by
     * the sign-in after the code is confirmed, and emptied by clearAllSubViews.
     */
    var email: String = ""
    var password: String = ""

    /**
     * Always 3, taken from SIZE.
     */
    override fun getCount(): Int {
        return PageType.SIZE.value
    }

    /**
     * Each page's key object is its own view, so identity with the view is the whole test.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (view == obj)
    }

    /**
     * obj is the view that instantiateItem added and returned.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * The position picks the page, and any unknown position falls back to the email page. A page
     * whose root view is not the expected class comes out null.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val ret = when (position) {
            PageType.INPUT_EMAIL.value -> {
                createEmailInputPage(container)
            }
            PageType.INPUT_PASSWORD.value -> {
                LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_passwordinput_layout, container, false)
                    .let {
                        // Null if the layout's root is another class. The listener and weak
                        // reference are then skipped or empty, and the null ends in the exception
                        // below.
                        val pageLayout = it as? BelvirixEduPasswordInputPageLayout
                        pageLayout?.actionListener =
                            object : BelvirixEduPasswordInputPageLayout.ActionListener {
                                override fun onShowProgress() {
                                    // Posting to the main thread lets this be called from a worker
                                    // thread while the listener still touches UI on the main
                                    // thread.
                                    CoroutineScope(Dispatchers.Main)
                                        .launch {
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.showProgress()
                                        }
                                }

                                override fun onDismissProgress() {
                                    CoroutineScope(Dispatchers.Main)
                                        .launch {
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.dismissProgress()
                                        }
                                }

                                // Unlike the other callbacks, this calls exitFlow(false) directly
                                // on the calling thread.
                                override fun onVerificationRequired() {
                                    this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.exitFlow(
                                        false
                                    )
                                }

                                // The steps must run in this order. The password is stored first
                                // so the later sign-in can read it, and setVerifyInfo runs before
                                // goToPage so the page already holds the email when shown. If the
                                // verify page has not been created or was collected, setVerifyInfo
                                // is skipped.
                                override fun onNeedVerifyStep(pw: String) {
                                    CoroutineScope(Dispatchers.Main)
                                        .launch {
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.dismissProgress()
                                            this@BelvirixEduEmailLoginPagerAdapter.password =
                                                pw.toCharArray().let { String(it) }
                                            this@BelvirixEduEmailLoginPagerAdapter.emailVerifyPageRef?.get()
                                                ?.setVerifyInfo(
                                                    this@BelvirixEduEmailLoginPagerAdapter.email,
                                                    BelvirixEduEmailVerifyLayout.VerifyActionType.REGISTER_ACCOUNT
                                                )
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.goToPage(
                                                PageType.VERIFY_EMAIL.value
                                            )
                                        }
                                }
                            }
                        // Stored even when the cast failed, giving a reference whose get() is
                        // null.
                        this.passwordInputPageRef =
                            WeakReference(pageLayout)
                        pageLayout
                    }
            }
            PageType.VERIFY_EMAIL.value -> {
                LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_emailverify_layout, container, false)
                    .let {
                        val pageLayout = it as? BelvirixEduEmailVerifyLayout
                        pageLayout?.actionListener =
                            object : BelvirixEduEmailVerifyLayout.EmailVerifyListener {
                                override fun onShowProgress() {
                                    CoroutineScope(Dispatchers.Main)
                                        .launch {
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.showProgress()
                                        }
                                }

                                override fun onDismissProgress() {
                                    CoroutineScope(Dispatchers.Main)
                                        .launch {
                                            this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.dismissProgress()
                                        }
                                }

                                override fun onResendCode() {
                                    // A new sign-up code goes to the same address; the layout hears
                                    // of the outcome through the resend actions.
                                    val page = pageLayout ?: return
                                    this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.showProgress()
                                    Amplify.Auth.resendSignUpCode(
                                        page.email,
                                        SignUpConsumer(EmailVerifyStartAction(page), EmailVerifyErrorAction(page), 1),
                                        AuthErrorConsumer2(EmailVerifyErrorAction(page), 2)
                                    )
                                }

                                override fun onVerifyCode(emailAddress: String, verifyCode: String) {
                                    // Captured so the callbacks below can report to this page.
                                    val verifyPage = pageLayout ?: return
                                    this@BelvirixEduEmailLoginPagerAdapter.navigationListener?.showProgress()
                                    // Confirm the sign-up code, then sign in with the stored password.
                                    CoroutineScope(Dispatchers.IO)
                                        .launch {
                                            Amplify.Auth.confirmSignUp(
                                                emailAddress,
                                                verifyCode,
                                                AuthResultConsumer2(
                                                    {
                                                        // password is read when confirmation succeeds, not
                                                        // when onVerifyCode was called, so it holds whatever
                                                        // was stored last.
                                                        val signInPassword = password
                                                        val onSignInSuccess = EmailSignInSuccessCallback(
                                                            this@BelvirixEduEmailLoginPagerAdapter
                                                        )
                                                        val onSignInFailed = EmailSignInFailedCallback(
                                                            this@BelvirixEduEmailLoginPagerAdapter,
                                                            verifyPage
                                                        )
                                                        val onSignInError = EmailSignInErrorCallback(
                                                            this@BelvirixEduEmailLoginPagerAdapter,
                                                            verifyPage
                                                        )
                                                        // The same success and failure callbacks go to both
                                                        // consumers. SignInErrorConsumer also gets the email
                                                        // and password.
                                                        Amplify.Auth.signIn(
                                                            emailAddress,
                                                            signInPassword,
                                                            AuthResultConsumer2(
                                                                onSignInSuccess,
                                                                onSignInFailed,
                                                                1
                                                            ),
                                                            SignInErrorConsumer(
                                                                emailAddress,
                                                                signInPassword,
                                                                onSignInSuccess,
                                                                onSignInError,
                                                                onSignInFailed
                                                            )
                                                        )
                                                    },
                                                    { message ->
                                                        CoroutineScope(Dispatchers.Main)
                                                            .launch(
                                                                block = EmailLoginVerifyCodeNotifier(
                                                                    this@BelvirixEduEmailLoginPagerAdapter,
                                                                    verifyPage,
                                                                    message)
                                                            )
                                                    },
                                                    0
                                                ),
                                                AuthErrorConsumer2(
                                                    { message: String ->
                                                        CoroutineScope(Dispatchers.Main)
                                                            .launch(
                                                                block = EmailLoginVerifyFailureNotifier(
                                                                    this@BelvirixEduEmailLoginPagerAdapter,
                                                                    verifyPage,
                                                                    message)
                                                            )
                                                    },
                                                    0
                                                )
                                            )
                                        }
                                }
                            }
                        this.emailVerifyPageRef =
                            WeakReference(pageLayout)
                        pageLayout
                    }
            }
            else -> createEmailInputPage(container)
        }

        // A page that came out null is never added to the container. The method ends in an
        // exception instead.
        if (ret == null) {
            super.instantiateItem(container, position)
            throw kotlin.NullPointerException()
        } else {
            // Returning the view itself is what lets isViewFromObject match it later.
            container.addView(ret)
            return ret
        }
    }

    /** Back to the email page, leaving the busy state. */
    fun showEmailInputLayoutStep() {
        // The page change is requested first, then the progress indicator is dismissed.
        navigationListener?.goToPage(PageType.INPUT_EMAIL.value)
        navigationListener?.dismissProgress()
    }

    /** Empties what was typed on the password and code pages, so a new email starts clean. */
    fun clearAllSubViews() {
        password = ""
        // Each step is skipped if the page is gone or its field is null.
        passwordInputPageRef?.get()?.uiLayout?.passwordEdit?.setText("")
        emailVerifyPageRef?.get()?.codeInput?.setText("")
    }

    /**
     * Returns null if the root is not the email layout. Unlike the other pages, no reference to it
     * is kept.
     */
    private fun createEmailInputPage(container: ViewGroup): BelvirixEduEmailInputLayout? {
        return LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_emailinput_layout, container, false)
            .let {
                (it as? BelvirixEduEmailInputLayout)?.apply {
                    setActionListener(EmailInputActionListener(this@BelvirixEduEmailLoginPagerAdapter))
                }
            }
    }
}
