/*
 * Drives a two-page password-reset pager: page 0 takes the emailed code and page 1 takes the new
 * password. The adapter holds email and verifyCode as shared state for both pages. The code page's
 * resend action sends a code on IO for the current email. onVerifyCode stores the entered code and
 * calls onResetDone. The password page then launches confirmResetCoroutine on IO with the stored
 * email, the stored code and the new password. Results come back through callback objects that
 * relaunch on Main and report through Callback2.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * callback is nullable and every use is a safe call, so with a null callback no progress or result
 * is reported.
 */
class BelvirixEduResetPasswordAdapter(
    val context: Context,
    @JvmField val callback: Callback2?
) : PagerAdapter() {
    interface Callback2 {
        fun showProgress()
        fun dismissProgress()
        /** The emailed code was entered: the new password is asked next. */
        fun onResetDone()
        /** The new password is set. */
        fun onNextStep()
        /** Setting the password failed; [onInputCleared] follows once the code field is empty. */
        fun onErrorMessage(message: String)
        fun onInputCleared()
        /** Sending the code failed. */
        fun showError(message: String)
    }

    /**
     * value is the pager position, and SIZE is the page count rather than a page, so getCount
     * returns 2.
     */
    enum class PagerStep(val value: Int) {
        VERIFY_EMAIL(0),
        RESET_PASSWORD(1),
        SIZE(2)
    }

    /**
     * Set each time position 0 is built, and holds null when the inflated root was not a
     * BelvirixEduEmailVerifyLayout.
     */
    @JvmField var verifyLayoutRef: WeakReference<BelvirixEduEmailVerifyLayout?>? = null

    /**
     * Copied into the code page when that page is built, and read again each time a code is sent
     * or the reset is confirmed, so a later change does not reach an already built code page.
     */
    var email: String = ""
    /**
     * Written only by onVerifyCode, so it is still empty if the password page confirms before any
     * code was entered.
     */
    var verifyCode: String = ""

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is the view that instantiateItem added and returned, so the cast holds.
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return PagerStep.SIZE.value
    }

    /**
     * Any position other than VERIFY_EMAIL gets the password page.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contentView: FrameLayout? = when(position) {
            PagerStep.VERIFY_EMAIL.value -> {
                val emailverify = LayoutInflater
                    .from(container.context)
                    .inflate(R.layout.product_flexcilsconn_emailverify_layout, container, false)
                    .let { it as? BelvirixEduEmailVerifyLayout }.apply {
                        // Safe calls because the inflated root may not be a
                        // BelvirixEduEmailVerifyLayout, in which case the cast yields null.
                        this?.email = this@BelvirixEduResetPasswordAdapter.email
                        this?.mode = BelvirixEduEmailVerifyLayout.VerifyActionType.RESET_PASSWORD
                    }?.also {
                        // The listener is attached only when the cast succeeded, because of the
                        // safe call before also.
                        it.actionListener = object : BelvirixEduEmailVerifyLayout.EmailVerifyListener {

                            override fun onShowProgress() {
                                // Each request starts a fresh scope on Main that nothing cancels.
                                CoroutineScope(Dispatchers.Main)
                                    .launch {
                                        showProgressCoroutine(this@BelvirixEduResetPasswordAdapter)
                                    }
                            }

                            override fun onDismissProgress() {
                                CoroutineScope(Dispatchers.Main)
                                    .launch {
                                        hideProgressCoroutine(this@BelvirixEduResetPasswordAdapter)
                                    }
                            }

                            override fun onResendCode() {
                                callback?.showProgress()
                                // The outcome arrives through ResetCodeSentCallback or
                                // ResetCodeErrorCallback, which switch back to Main.
                                CoroutineScope(Dispatchers.IO).launch {
                                    sendResetCodeCoroutine(this@BelvirixEduResetPasswordAdapter)
                                }
                            }

                            override fun onVerifyCode(emailAddress: String, verifyCode: String) {
                                // The adapter keeps its own String built from the entered
                                // characters.
                                this@BelvirixEduResetPasswordAdapter.verifyCode = String(verifyCode.toCharArray())

                                callback?.onResetDone()
                            }
                        }
                    }


                // A weak reference keeps the pager's page from being held alive by the adapter.
                verifyLayoutRef = WeakReference(emailverify)

                emailverify
            }
            else -> {
                // The password page is kept only if its root is both a
                // BelvirixEduResetPasswordLayout and a FrameLayout, and otherwise contentView is
                // null.
                LayoutInflater
                    .from(container.context)
                    .inflate(R.layout.product_flexcilsconn_resetpassword_layout, container, false)
                    .let { it as? BelvirixEduResetPasswordLayout }.apply {
                        this?.actionListener = object: BelvirixEduResetPasswordLayout.PasswordValidListener {
                            override fun onPasswordValid(pw: String) {
                                callback?.showProgress()

                                CoroutineScope(Dispatchers.IO)
                                    .launch {
                                        confirmResetCoroutine(this@BelvirixEduResetPasswordAdapter, pw)
                                    }
                            }
                        }
                    }?.let { it as? FrameLayout }
            }
        }

        // A page whose cast failed is never added, and instantiation ends with an exception
        // instead of returning a view.
        if (contentView != null) {
            container.addView(contentView)
            return contentView
        } else {
            // 아래 두개 호출중 하나에서 exception 발생.
            super.instantiateItem(container, position)
            throw NullPointerException()
        }
    }

    /**
     * Comparing by identity works because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
