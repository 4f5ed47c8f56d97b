/*
 * Handles the forgot-password action from the password page. An unsupported-domain flag only shows
 * a long toast. Otherwise it starts BelvirixEduResetPasswordActivity with the layout's email in
 * the "requestresetpw" extra.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Intent
import android.widget.Toast
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduResetPasswordActivity
import com.belvirix.flexcilnote.edu.R

fun findPassword(unsupportedDomainError: Boolean, passwordInputLayout: BelvirixEduPasswordInputPageLayout) {
    if(unsupportedDomainError) {
        val eduerr = R.string.edu_err_unsupported_email_domain
        Toast.makeText(passwordInputLayout.context, eduerr, Toast.LENGTH_LONG).show()
    } else {
        val context = passwordInputLayout.context
        val intent = Intent(context, BelvirixEduResetPasswordActivity::class.java)

        val toTransmitCharArray = passwordInputLayout.email.toCharArray()
        val toTransmitString = String(toTransmitCharArray)

        // This key is what the reset activity must read to get the email.
        intent.putExtra("requestresetpw", toTransmitString)

        passwordInputLayout.context.startActivity(intent)
    }
}
