/*
 * Supplies the four pages of a ViewPager flow: welcome, login chooser, email login and signup
 * complete. Each page is inflated on demand in instantiateItem, and its callbacks are forwarded to
 * the EduPagerListener as page numbers or events. The login chooser can instead start Google or
 * Apple sign-in through SocialAuthHelper, handing this adapter and the activity to the result
 * actions. Weak references to the email and complete pages are kept for other code to reach.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import auth.SocialAuthHelper
import auth.SocialProvider
import com.belvirix.flexcilnote.edu.R
import app.passwordinput.AuthErrorMessageAction
import app.passwordinput.AuthFailedMessageAction
import app.passwordinput.FetchAuthSessionAction
import java.lang.ref.WeakReference

class EduPagerAdapter(
    val context: Context,
    val listener: EduPagerListener?
) : PagerAdapter() {

    /**
     * Replaced each time the email page is built; being weak, it may hold null after collection,
     * or from the start when the cast failed.
     */
    var emailLoginLayoutRef: WeakReference<BelvirixEduEmailLoginRegisterLayout>? = null
    var signupCompleteLayoutRef: WeakReference<BelvirixEduSigninupCompleteLayout>? = null

    /**
     * obj is the view that instantiateItem returned as the page key, so it can be removed
     * directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Returns 4, so positions run 0 to 3 and SIZE itself never becomes a page.
     */
    override fun getCount(): Int = EduPage.SIZE.value

    /**
     * Picks the layout by comparing i with each page value; any position not matched falls back to
     * a fresh welcome page.
     */
    override fun instantiateItem(container: ViewGroup, i: Int): Any {
        var inflate: View? = null
        if (i == EduPage.WELCOME.value) {
            inflate = createWelcomeLayout(container)
        } else {
            if (i == EduPage.LOGINCHOOSER.value) {
                // attachToRoot is false because addView below attaches the page; as? gives null if
                // the inflated root is not this layout type.
                val layout = LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_loginchooser_layout, container, false) as? BelvirixEduLoginChooserLayout
                if (layout != null) {
                    layout.actionListener = object : BelvirixEduLoginChooserLayout.LoginChooserListener {
                        override fun onEmailLogin() {
                            listener?.navigateTo(EduPage.EMAILLOGIN.value)
                        }
                        override fun onBackStep() {
                            listener?.navigateTo(EduPage.WELCOME.value)
                        }

                        override fun onGoogleLogin() {
                            launchSocialLogin(SocialProvider.GOOGLE)
                        }

                        override fun onAppleLogin() {
                            launchSocialLogin(SocialProvider.APPLE)
                        }
                    }
                }
                inflate = layout
            } else if (i == EduPage.EMAILLOGIN.value) {
                val layout = LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_emaillogin_layout, container, false) as? BelvirixEduEmailLoginRegisterLayout
                if (layout != null) {
                    // The layout's progress calls arrive crosswise: showing progress as onNext goes
                    // on as onBack, dismissing it as onBack goes on as onRegister.
                    layout.setActionListener(object : BelvirixEduEmailLoginRegisterLayout.WizardListener {
                        override fun onNext() {
                            listener?.onBack()
                        }
                        override fun onAuthResult(success: Boolean) {
                            listener?.onEmailLoginSuccess()
                        }
                        override fun onBack() {
                            listener?.onRegister()
                        }
                    })
                }
                // Stored even when layout is null, so the referent may be null from the start.
                emailLoginLayoutRef = WeakReference(layout)
                inflate = layout
            } else if (i == EduPage.LOGIN_COMPLETE.value) {
                // No listener is set on this page, so it raises no navigation events here.
                val layout = LayoutInflater.from(container.context).inflate(R.layout.product_flexcilsconn_congraturaion_signup_layout, container, false) as? BelvirixEduSigninupCompleteLayout
                signupCompleteLayoutRef = WeakReference(layout)
                inflate = layout
            } else {
                inflate = createWelcomeLayout(container)
            }
        }
        // A failed cast leaves inflate null, and the base PagerAdapter implementation is used
        // instead.
        if (inflate == null) {
            return super.instantiateItem(container, i)
        }
        // The view is both attached and returned as the key, which is what isViewFromObject relies
        // on.
        container.addView(inflate)
        return inflate
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Matches only when the key object is this same view, since instantiateItem returns the
        // view itself.
        return view == obj
    }

    fun createWelcomeLayout(parent: ViewGroup): BelvirixEduWelcomeLayout? {
        val welcomeLayout = LayoutInflater.from(parent.context).inflate(R.layout.product_flexcilsconn_welcome_layout, parent, false) as? BelvirixEduWelcomeLayout

        // Each welcome page gets its own listener wrapping this adapter.
        welcomeLayout?.actionListener = WelcomeLoginChooserListener(this)
        return welcomeLayout
    }

    fun launchSocialLogin(provider: SocialProvider) {
        // Without an Activity context the sign-in is skipped silently.
        val activity = context as? Activity ?: return
        SocialAuthHelper.signInWithSocial(
            activity = activity,
            socialType = provider,
            onSuccess = FetchAuthSessionAction(this, activity),
            onFailed = AuthFailedMessageAction(this, activity),
            onError = AuthErrorMessageAction(this, activity),
            skipSignOutRetry = false
        )
    }

    fun showOnUiThread(activity: Activity?, message: String) {
        // Posts the toast through runOnUiThread, so it can be called from any thread; a null
        // activity shows nothing.
        activity?.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }
}
