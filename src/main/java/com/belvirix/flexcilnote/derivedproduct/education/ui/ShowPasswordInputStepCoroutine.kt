/*
 * Moves the email login pager to its password page and fills that page with the email and the
 * mode, or stops with a toast when the domain is unsupported.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import com.belvirix.flexcilnote.edu.R

/**
 * Runs on Main since it shows a Toast and switches pages; an unsupported domain stops here after
 * dismissing progress.
 */
internal suspend fun showPasswordInputStepCoroutine(
    isUnsupportedEmailDomain: Boolean,
    adapter: BelvirixEduEmailLoginPagerAdapter,
    isSignInAction: Boolean
) {
    if (isUnsupportedEmailDomain) {
        Toast.makeText(
            adapter.context, R.string.edu_err_unsupported_email_domain,
            Toast.LENGTH_LONG
        ).show()
        adapter.navigationListener?.dismissProgress()

        return
    }

    adapter.apply {
        // The password page is reached only through a weak reference, so if it was never built or
        // was collected, the pager still switches but the page keeps its old email and mode.
        this.passwordInputPageRef?.get()?.let { passwordInputView ->
            passwordInputView?.apply {
                email = adapter.email
                isSignIn = isSignInAction
                updateModeUi()
            }
        }

        // The page switches before progress is dismissed, and with a null navigationListener
        // neither happens, so progress stays shown.
        navigationListener?.apply {
            goToPage(BelvirixEduEmailLoginPagerAdapter.PageType.INPUT_PASSWORD.value)
            dismissProgress()
        }
    }
}
