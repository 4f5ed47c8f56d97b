/*
 * Watches the login id field. Any non-empty text hides the login error message, and the field's
 * selected state follows whether it holds text.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText

class LoginIdWatcher(val text: EditText, val layout: DMCLoginLayout) :
    TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        //nothing..
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the field itself rather than the sequence argument. Clearing the field deselects
        // it but leaves a shown error visible.
        val loginId = text.text.toString()
        val isNotEmpty = !TextUtils.isEmpty(loginId)
        if (isNotEmpty) {
            layout.hideErrorMessage()
        }
        text.isSelected = isNotEmpty
    }

    override fun afterTextChanged(editable: Editable?) {
        //nothing..
    }
}
