/*
 * Password prompt for a document. It shows the stored title, wires cancel to hide the keyboard and
 * close, and wires confirm to pass a non-empty password to popupListener.handleAction. After
 * inflation the field takes focus and a UiTaskRunnable is posted with this layout. Confirm does
 * not close the popup itself; closing goes through close() or cancel, both using the
 * ModalController set by setModalController.
 */
package com.belvirix.flexcilnote.ui.modalpopup.password

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.modal.ModalListener
import app.popup2.Dismissable
import app.popup2.ModalController

class DocumentPasswordLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context,attrs),
    ModalContent, Dismissable {
    var popupListener: ModalListener? = null

    /**
     * The title may be set before inflation. The setter updates the view only once titleView
     * exists, and onFinishInflate copies the stored value in.
     */
    var title: String = "pdf title"
        set(value) {
            field = value
            titleView?.text = value
        }

    var titleView: TextView? = null
    var passwordEdit: AppCompatEditText? = null
    /**
     * DEFAULT_VALUE is 0, so this starts false and canDismiss refuses dismissal until something
     * sets it to true.
     */
    var allowBackPress = DEFAULT_VALUE != 0
    var controller: ModalController? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        val titleView = findViewById<View>(R.id.id_document_title) as? TextView
        this.titleView = titleView
        titleView?.text = title
        val cancelButton = findViewById<View>(R.id.id_cancel) as? Button
        cancelButton?.setOnClickListener {
            hideKeyboard()
        }
        val confirmButton = findViewById<View>(R.id.id_confirm) as? Button
        // The field is read at click time, after passwordEdit is assigned below. Missing or empty
        // input is ignored, so handleAction only ever receives non-empty text.
        confirmButton?.setOnClickListener {
            val password = passwordEdit?.text?.toString()
            if (!password.isNullOrEmpty()) {
                popupListener?.handleAction(password)
            }
        }
        val passwordEdit = findViewById<View>(R.id.id_edit_text_password) as? AppCompatEditText
        this.passwordEdit = passwordEdit
        passwordEdit?.requestFocus()
        post(UiTaskRunnable(2, this))
    }

    fun hideKeyboard() {
        val token = windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(token, 0)
        controller?.close()
    }

    /** Closes the popup once the password is settled, keyboard included. */
    fun close() = hideKeyboard()

    override fun canDismiss(): Boolean {
        return allowBackPress
    }

    override fun dismiss() {
    }

    override fun setModalController(controller: ModalController) {
        this.controller = controller
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
