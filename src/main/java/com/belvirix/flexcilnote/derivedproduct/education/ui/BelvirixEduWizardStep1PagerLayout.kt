/*
 * Hosts the first wizard step, an inner BelvirixEduWizardPager whose pages come from
 * EduPagerAdapter, with this view acting as the adapter's EduPagerListener. All navigation goes
 * through navigateTo, which hides the soft keyboard, moves the pager and shows the back button
 * except on WELCOME and LOGIN_COMPLETE. goBackStep steps back inside the email login sub-pager
 * before leaving that page. A successful email login refreshes the completion text, shows
 * LOGIN_COMPLETE and posts a TaskRunnable to run after 3000 ms.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.TaskRunnable
import com.belvirix.flexcilnote.edu.R

class BelvirixEduWizardStep1PagerLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs), EduPagerListener {
    interface StepActionListener {
        fun onNextRequested()
        fun onBackRequested()
        fun onKeyboardHide()
    }
    var actionListener:StepActionListener ?= null

    companion object {
        const val DEFAULT_STATE = 0
    }
    var pager: BelvirixEduWizardPager ?= null
    var pagerAdapter : EduPagerAdapter ?= null


    /**
     * Returns true when the back press was handled here. On EMAILLOGIN with the sub-pager at
     * VERIFY_EMAIL, it moves to INPUT_PASSWORD and stays on EMAILLOGIN. From INPUT_PASSWORD it
     * moves to INPUT_EMAIL. From INPUT_EMAIL, or when the sub layout is unavailable, it moves to
     * LOGINCHOOSER.
     */
    fun goBackStep(): Boolean {
        val selectedPager = pager
        if (selectedPager == null) {
            return false
        }
        val prevPage = selectedPager.currentItem

        var topLayout: BelvirixEduEmailLoginRegisterLayout?
        var nextPage: Int
        if (prevPage == EduPage.WELCOME.value) {
            return false
        } else if (prevPage == EduPage.LOGINCHOOSER.value) {
            nextPage = EduPage.WELCOME.value
            navigateTo(nextPage)
            return true
        } else if (prevPage == EduPage.EMAILLOGIN.value) {
            // The adapter's reference may yield null, in which case the outer step goes back
            // directly.
            topLayout = pagerAdapter?.let {
                it.emailLoginLayoutRef?.get()
            }
            topLayout?.let {
                // A plain return true exits goBackStep itself, while return@let null only leaves
                // the lambda, so execution falls through to LOGINCHOOSER.
                val selectedEmailSubPager = it.viewPager ?: return@let null
                val inputEmailPage = BelvirixEduEmailLoginPagerAdapter.PageType.INPUT_EMAIL.value
                val inputPasswordPage = BelvirixEduEmailLoginPagerAdapter.PageType.INPUT_PASSWORD.value
                val verifyEmailPage = BelvirixEduEmailLoginPagerAdapter.PageType.VERIFY_EMAIL.value

                when (selectedEmailSubPager.currentItem) {
                    inputPasswordPage -> {
                        it.goToPage(inputEmailPage)
                        return true
                    }
                    verifyEmailPage -> {
                        it.goToPage(inputPasswordPage)
                        return true
                    }
                }
                return@let null

            }

            nextPage = EduPage.LOGINCHOOSER.value
            navigateTo(nextPage)
            return true
        }

        // On LOGIN_COMPLETE the press is reported as handled without navigating, and any other
        // page reports false.
        return prevPage == EduPage.LOGIN_COMPLETE.value
    }

    fun hideKeyboard() {
        // With no window token, as when the view is not attached, there is no window to hide the
        // keyboard from.
        val parentView = windowToken
        if(parentView == null) {
            return
        }
        val imm:InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(parentView, 0)
    }

    override fun navigateTo(page: Int) {
        // @Language("키보드 숨김")
        hideKeyboard()

        // @Language("실질적인 페이징 구현")
        pager?.currentItem = page

        val backbutton = findViewById<View>(R.id.id_back_step)
        if (backbutton is ImageButton) {
            if (page == EduPage.WELCOME.value || page == EduPage.LOGIN_COMPLETE.value) {
                backbutton.visibility = View.GONE
                // An empty listener replaces goBackStep so a hidden button cannot navigate.
                backbutton.setOnClickListener { }
            } else {
                backbutton.visibility = View.VISIBLE
                val ddl = View.OnClickListener { goBackStep() }
                backbutton.setOnClickListener(ddl)
            }
        }

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        pager = findViewById<View>(R.id.id_sconnlogin_pager) as? BelvirixEduWizardPager
        // Swiping stays off so pages change only through navigateTo.
        pager?.swipePagingEnabled = false
        // Passing this as the EduPagerListener lets the adapter's pages report events back, as
        // LoginResultHandler does with onEmailLoginSuccess.
        val ax = EduPagerAdapter(context, this)
        pagerAdapter = ax
        pager?.adapter = ax
    }

    override fun onRegister() {
        actionListener?.onBackRequested()
    }

    override fun onBack() {
        hideKeyboard()
        actionListener?.onNextRequested()
    }

    override fun onEmailLoginSuccess() {

        // @Language("로그인 완료 메시지 업데이트")
        val pptmp = pagerAdapter
        if(pptmp != null) {
            // Refreshed before navigating, so the completion page shows the newly loaded session.
            val loginCompleteLayout: BelvirixEduSigninupCompleteLayout? = pptmp.signupCompleteLayoutRef?.get()
            loginCompleteLayout?.showCompletionText()
        }

        navigateTo(EduPage.LOGIN_COMPLETE.value)

        // Posted on this view, so it runs on the UI thread after 3000 ms.
        postDelayed(TaskRunnable(9, this), 3000L)
    }
}
