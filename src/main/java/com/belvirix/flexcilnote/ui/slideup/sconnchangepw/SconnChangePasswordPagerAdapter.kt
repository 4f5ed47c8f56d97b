/*
 * Supplies the two pages of the change-password wizard. Position 0 inflates the current-password
 * page and any other position inflates the new-password page. When page 0 is submitted, the
 * adapter keeps the password in enteredCurrentPassword and asks the callback to show page 1. When
 * the new-password page is submitted, the adapter reports the kept current password together with
 * the new one through onChangeRequested. If page 1 is submitted before page 0, that report carries
 * the field's initial value as the current password.
 */
package com.belvirix.flexcilnote.ui.slideup.sconnchangepw

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.InflateHashHelpers
import androidx.viewpager.widget.PagerAdapter
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference

class SconnChangePasswordPagerAdapter(context: Context, callback: StateListener?) :
    PagerAdapter() {
    /**
     * This value is set once in init and may be null, in which case page submissions neither
     * change pages nor report a request.
     */
    private val callback: StateListener?

    private var currentPageRef: WeakReference<SconnChangePasswordCurrentPWPageLayout?>? = null
    /**
     * These are weak references, so the adapter does not keep pages alive. Each instantiateItem
     * replaces the earlier reference for its page kind.
     */
    private var newPageRef: WeakReference<SconnChangePasswordNewPWPageLayout?>? = null

    /**
     * This field is shared between the two pages' listeners. Page 0 writes it and page 1 reads it.
     */
    private var enteredCurrentPassword: String = ""

    /**
     * value matches the pager position; SIZE is the page count returned by getCount, here 2.
     */
    enum class PasswordStep(val value: Int) {
        INPUT_CURRENT_PW(0),
        INPUT_NEW_PW(1),

        /**
         * Every position except 0, here only 1, falls into the else branch below and inflates a
         * new-password page.
         */
        SIZE(2);
    }

    /**
     * The host implements this interface to move the pager and to receive the finished pair of
     * passwords.
     */
    interface StateListener {
        fun goToPage(position: Int)

        fun onChangeRequested(curPassword: String, newPassword: String)
    }

    init {
        this.callback = callback
    }

    override fun getCount(): Int {
        // The count is the value of SIZE, so the pager asks for positions 0 and 1.
        return PasswordStep.SIZE.value
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object returned by instantiateItem is the view itself, so a page matches only
        // its own view.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // For example, position 1 does not match INPUT_CURRENT_PW.value, which is 0, so it goes to
        // the else branch and inflates the new-password page.
        val pageView: FrameLayout? = when (position) {
            PasswordStep.INPUT_CURRENT_PW.value -> {
                val layout = InflateHashHelpers.inflate(
                    container,
                    R.layout.filem_setting_sconnaccount_changepw_inputcurpw,
                    container,
                    false
                ) as? SconnChangePasswordCurrentPWPageLayout
                if (layout != null) {
                    layout.setActionListener(object : SconnChangePasswordCurrentPWPageLayout.CurrentPasswordActionListener {
                        public override fun onPasswordEntered(password: String) {
                            // A new String is built from the characters before it is stored.
                            enteredCurrentPassword = String(password.toCharArray())
                            if (callback != null) {
                                // After the current password is accepted, the wizard moves to page
                                // 1.
                                callback!!.goToPage(PasswordStep.INPUT_NEW_PW.value)
                            }
                        }
                    })
                }
                currentPageRef = WeakReference<SconnChangePasswordCurrentPWPageLayout?>(layout)
                layout
            }

            else -> {
                val layout = InflateHashHelpers.inflate(
                    container,
                    R.layout.filem_setting_sconnaccount_changepw_inputnewpw,
                    container,
                    false
                ) as? SconnChangePasswordNewPWPageLayout
                if (layout != null) {
                    layout.setActionListener(object : SconnChangePasswordNewPWPageLayout.NewPasswordActionListener {
                        public override fun onPasswordEntered(password: String) {
                            if (callback != null) {
                                // This call pairs the password kept from page 0 with the one just
                                // entered.
                                callback!!.onChangeRequested(enteredCurrentPassword, password)
                            }
                        }
                    })
                }
                newPageRef = WeakReference<SconnChangePasswordNewPWPageLayout?>(layout)
                layout
            }
        }

        // When inflation or the cast yields null, the page is never added to the container and
        // this call ends in an exception.
        if (pageView == null) {
            super.instantiateItem(container, position)
            throw NullPointerException()
        }
        // The adapter adds the page itself before returning it, and destroyItem removes that same
        // view.
        container.addView(pageView)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object here is the view returned by instantiateItem, so the cast to View holds for
        // pages this adapter created.
        container.removeView(`object` as View)
    }
}
