/*
 * Ends the password page's flow through its listener, then saves the page's email as "userid" in
 * private preferences.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context

internal class SaveLoginUserIdCoroutine
constructor(
    private val layout: BelvirixEduPasswordInputPageLayout
) {
    fun run() {
        // Runs before the save, so the listener is told even if the write fails.
        layout.actionListener?.onVerificationRequired()
        val context = layout.context
        val loginedUserId = layout.email
        try {
            // Apply writes asynchronously, and errors are only printed.
            context.getSharedPreferences("flexciledu_pref", Context.MODE_PRIVATE).edit().run {
                putString("userid", loginedUserId)
                apply()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
