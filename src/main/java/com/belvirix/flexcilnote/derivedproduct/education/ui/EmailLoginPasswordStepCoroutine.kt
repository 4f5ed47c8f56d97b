package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.education2.EduClient

/**
 * Checks on the IO dispatcher whether the entered email has an account; each callback hops back
 * to the main thread itself before touching views.
 */
internal suspend fun emailLoginPasswordStepCoroutine(adapter: BelvirixEduEmailLoginPagerAdapter) {
    EduClient.checkRegisteredEmail2(
        adapter.context,
        adapter.email,
        callback = PasswordStepBoolCallback(adapter),
        failCallback = PasswordSubmitCallback(adapter),
        exceptionCallback = EmailSubmitCallback(adapter)
    )
}
