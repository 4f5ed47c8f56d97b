/*
 * Reports a wrong verification code: it dismisses progress, selects the typed code, then shows an
 * error.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import com.belvirix.flexcilnote.edu.R

internal fun BelvirixEduEmailVerifyLayout.showVerifyCodeError(i: Int, resId: String?) {
    actionListener?.onDismissProgress()
    val editText = codeInput
    if (editText != null) {
        editText.selectAll()
    }
    val resources = context.resources
    val msg = resources.getString(R.string.sconnwizard_wrong_verifycode_msg_fmt)
    // Formats i into the string; resId is used only when that string is empty.
    showError(if (msg.length > 0) String.format(msg, *arrayOf<Any>(Integer.valueOf(i))) else resId ?: "")
}
