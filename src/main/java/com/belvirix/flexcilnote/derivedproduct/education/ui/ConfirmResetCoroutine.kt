/*
 * Sends the stored email, the stored code and the new password to EduClient.confirmResetPassword,
 * with success and error callbacks that switch to Main.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.education2.EduClient

internal suspend fun confirmResetCoroutine(
    adapter: BelvirixEduResetPasswordAdapter,
    newPassword: String
) {
    val context = adapter.context
    val email = adapter.email
    val verifyCode = adapter.verifyCode

    EduClient.confirmResetPassword(
        context,
        email,
        newPassword,
        verifyCode,
        ResetSuccessCallback(adapter),
        ResetErrorCallback(adapter)
    )
}
