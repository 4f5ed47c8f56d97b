/*
 * Asks EduClient to send a reset code to the adapter's current email, and reports through
 * ResetCodeSentCallback or ResetCodeErrorCallback.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.education2.EduClient

internal suspend fun sendResetCodeCoroutine(
    adapter: BelvirixEduResetPasswordAdapter
) {
    val context = adapter.context
    val email = adapter.email

    EduClient.resetPassword(context, email, ResetCodeSentCallback(adapter), ResetCodeErrorCallback(adapter))
}
