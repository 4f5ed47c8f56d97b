/*
 * Runs a password-reset wizard in a pager whose pages come from BelvirixEduResetPasswordAdapter,
 * and the user cannot swipe between them. The adapter reports progress, errors and step changes
 * through the Callback2 object built in onCreate. That object toggles a loading overlay, moves the
 * pager between VERIFY_EMAIL and RESET_PASSWORD, or shows a success toast and closes the screen.
 * When the screen is launched with an email extra, a reset code is requested at once.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.derivedproduct.education.ui.sendResetCodeCoroutine
import com.belvirix.flexcilnote.edu.R
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BelvirixEduResetPasswordActivity : AppCompatActivity() {

    private var pager: BelvirixEduWizardPager? = null
    private var adapter: BelvirixEduResetPasswordAdapter? = null

    private var loadingView: ViewGroup? = null

    /**
     * Back moves the pager one page toward VERIFY_EMAIL before leaving the screen. For example,
     * page 1 goes to page 0 and returns. On VERIFY_EMAIL, or with no pager, the default back
     * handling runs. max keeps the target from going below the VERIFY_EMAIL index.
     */
    override fun onBackPressed() {
        if (pager?.currentItem != BelvirixEduResetPasswordAdapter.PagerStep.VERIFY_EMAIL.value) {
            pager?.currentItem?.let {
                pager?.currentItem = max(
                    BelvirixEduResetPasswordAdapter.PagerStep.VERIFY_EMAIL.value,
                    it - 1
                )

                return
            }
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flexcilsconn_resetpassword)


        // The on-screen back button reuses the same step-by-step back logic.
        findViewById<View>(R.id.id_back_step)?.run {
            setOnClickListener {
                onBackPressed()
            }
        }

        loadingView = findViewById<View>(R.id.id_resetpw_loading_progress) as? ViewGroup
        pager = findViewById<View>(R.id.id_sconn_resetpw_pager) as? BelvirixEduWizardPager
        // With swiping off, pages change only through the callbacks and back handling.
        pager?.swipePagingEnabled = false

        val callback = object : BelvirixEduResetPasswordAdapter.Callback2 {
            override fun showProgress() {
                loadingView?.visibility = View.VISIBLE
            }

            override fun dismissProgress() {
                loadingView?.visibility = View.GONE
            }

            // Called after the password change succeeds.
            override fun onNextStep() {
                // Launching on Dispatchers.Main keeps toast, finish and pager changes on the UI
                // thread whichever thread calls back. The callbacks below do the same.
                CoroutineScope(Dispatchers.Main).launch {
                    Toast.makeText(
                        this@BelvirixEduResetPasswordActivity,
                        R.string.setting_sconn_account_changepw_successed,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }

            override fun onInputCleared() {
                CoroutineScope(Dispatchers.Main).launch {
                    pager?.currentItem =
                        BelvirixEduResetPasswordAdapter.PagerStep.VERIFY_EMAIL.value
                }
            }

            override fun onResetDone() {
                CoroutineScope(Dispatchers.Main).launch {
                    pager?.currentItem =
                        BelvirixEduResetPasswordAdapter.PagerStep.RESET_PASSWORD.value
                }
            }

            override fun onErrorMessage(message: String) {
                CoroutineScope(Dispatchers.Main).launch(
                    block = ShowCauseErrorToast(this@BelvirixEduResetPasswordActivity, message)
                )
            }

            override fun showError(message: String) = onErrorMessage(message)
        }

        adapter = BelvirixEduResetPasswordAdapter(this, callback).apply {
            pager?.adapter = this
        }

        val email = intent.getStringExtra("requestresetpw")
        // Without the requestresetpw extra, nothing is prefilled and no reset code is requested.
        if (email != null) {
            adapter?.let {
                it.email = String(email.toCharArray())
                // The verify page gets the email only if the reference still yields its layout.
                it.verifyLayoutRef?.get()?.let { layout ->
                    layout.setVerifyInfo(email, BelvirixEduEmailVerifyLayout.VerifyActionType.RESET_PASSWORD)
                }
            }

            adapter?.apply {
                // The overlay is shown before the reset-code request is launched on the IO
                // dispatcher with the adapter as its argument.
                callback?.showProgress()
                CoroutineScope(Dispatchers.IO).launch {
                    sendResetCodeCoroutine(this@apply)
                }
            }
        }
    }
}
