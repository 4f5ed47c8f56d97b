/*
 * Watches the password field. It hides the login error as soon as the field has any text, and
 * marks the field selected only once it holds at least eight characters.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class LoginPasswordWatcher(val text: EditText, val layout: DMCLoginLayout) :
    TextWatcher {

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        //nothing
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        val sequence = text.text
        if (sequence != null) {
            val nLen: Int = sequence.length
            if (nLen > 0) {
                layout.hideErrorMessage()
            }
            val nLenChk = 8
            // Example: seven characters leave the field unselected, the eighth selects it, and
            // deleting back to seven clears it again. An empty field never hides the error.
            if (nLen >= nLenChk) {
                text.isSelected = true
            } else {
                text.isSelected = false
            }
        }
    }

    override fun afterTextChanged(editable: Editable?) {
        //nothing..
    }
}
