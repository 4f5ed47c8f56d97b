/*
 * Hosts the change-password wizard: a back button and a pager backed by
 * SconnChangePasswordPagerAdapter. The pager's requests to change page move the pager. Its final
 * change request goes to changePasswordListener together with two callbacks. Both callbacks post
 * their work to this view, so the results are handled on the UI thread whichever thread calls
 * them. The listener is read when a change is requested, so it may be set after inflation.
 */
package com.belvirix.flexcilnote.ui.slideup.sconnchangepw

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.TaskRunnable
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideActionController
import app.popup2.DeleteClickListener

class SettingSconnAccountChangePasswordLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    private var wizardPager: BelvirixEduWizardPager? = null
    private var pagerAdapter: SconnChangePasswordPagerAdapter? = null
    /**
     * Both setActionListener and setChangePasswordListener assign this field.
     */
    var changePasswordListener: ChangePasswordListener? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    interface ChangePasswordListener {
        fun onBackClicked()

        fun onChangePasswordRequested(
            currentPw: String,
            newPw: String,
            onSuccess: () -> Unit,
            onError: (String, Int) -> Unit
        )
    }

    fun setSlideActionController(controller: SlideActionController?) {
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()

        // 상단 뒤로가기 버튼 설정
        val btnBack = findViewById<View>(R.id.id_back_btn)
        if (btnBack != null) {
            // If no back button is found, no listener is attached.
            btnBack.setOnClickListener(DeleteClickListener(this, 28))
        }

        // ViewPager 초기화 및 Adapter 설정
        wizardPager = findViewById<View>(R.id.id_sconn_changepw_pager) as? BelvirixEduWizardPager

        // This bridge lets the adapter, which holds no view references, drive the pager and reach
        // changePasswordListener.
        val stateListener: SconnChangePasswordPagerAdapter.StateListener =
            object : SconnChangePasswordPagerAdapter.StateListener {
                public override fun goToPage(position: Int) {
                    if (wizardPager != null) {
                        // Setting currentItem moves the pager to the requested page. If no pager
                        // was found, nothing happens.
                        wizardPager!!.currentItem = position
                    }
                }

                public override fun onChangeRequested(curPassword: String, newPassword: String) {
                    // If no listener is set, the change request is dropped.
                    if (changePasswordListener != null) {
                        // The last argument is the error callback, which shows the error message
                        // in a short Toast and does not use the error code.
                        changePasswordListener!!.onChangePasswordRequested(
                            curPassword, newPassword,
                            {
                                // On success, a TaskRunnable built with this layout is queued on
                                // the view's message queue.
                                post(TaskRunnable(27, this@SettingSconnAccountChangePasswordLayout))
                            },
                            { errorMessage, errorCode ->
                                post { Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show() }
                            }
                        )
                    }
                }
            }

        // Adapter 인스턴스 생성 및 연결 (getContext()와 stateListener 전달)
        pagerAdapter = SconnChangePasswordPagerAdapter(getContext(), stateListener)
        if (wizardPager != null) {
            // The adapter is created even when no pager is found, but it is attached only when one
            // exists.
            wizardPager!!.setAdapter(pagerAdapter)
        }
    }

    fun setActionListener(listener: ChangePasswordListener?) {
        this.changePasswordListener = listener
    }

    /** Same as [setActionListener], as the account detail panel calls it. */
    @JvmName("assignChangePasswordListener")
    fun setChangePasswordListener(listener: ChangePasswordListener?) = setActionListener(listener)
}

/** Told when the password was changed. */
typealias SuccessCallback = () -> Unit

/** Told the server's message and code when the password could not be changed. */
typealias ErrorCallback = (String, Int) -> Unit
