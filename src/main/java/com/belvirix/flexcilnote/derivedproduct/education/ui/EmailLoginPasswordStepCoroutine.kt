package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the registered-email check on the IO dispatcher; each callback hops back to the main thread
 * itself before touching views.
 */
internal fun BelvirixEduEmailLoginPagerAdapter.showPasswordInputLayoutStep() {
    CoroutineScope(Dispatchers.IO).launch {
        EduClient.checkRegisteredEmail2(
            context,
            email,
            callback = PasswordStepBoolCallback(this@showPasswordInputLayoutStep),
            failCallback = PasswordSubmitCallback(this@showPasswordInputLayoutStep),
            exceptionCallback = EmailSubmitCallback(this@showPasswordInputLayoutStep)
        )
    }
}
