/*
 * Login result callback. A null domain sends the unsupported-domain message through
 * presenter.showOnUiThread. Otherwise it notifies StudyMonitoringManager.onAccountChanged, then
 * calls the listener's onEmailLoginSuccess on the UI thread.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.app.Activity
import response.BelvirixSupportedDomain
import com.belvirix.flexcilnote.edu.R
import brivotec.StudyMonitoringManager

internal class LoginResultHandler(private val presenter: EduPagerAdapter, private val activity: Activity) : Function2<BelvirixSupportedDomain?, Boolean, Unit> {
    override fun invoke(supportedDomain: BelvirixSupportedDomain?, verifyEmail: Boolean) {
        if (supportedDomain == null) {
            val errMsg = (presenter.context as Activity).resources.getString(R.string.edu_err_unsupported_email_domain)
            presenter.showOnUiThread(activity, errMsg)
            return
        }

        // Runs on the calling thread, before the UI-thread success callback is queued.
        StudyMonitoringManager.onAccountChanged(presenter.context)

        activity.runOnUiThread {
            presenter.listener?.onEmailLoginSuccess()
        }
    }
}
