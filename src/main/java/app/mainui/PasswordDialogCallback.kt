/*
 * Handles a document password modal. handleAction checks the entered password through
 * DocumentManager. On a mismatch it shows a toast and returns false. On a match it closes the
 * layout, passes filePath to the callback's onResult and returns true.
 */
package app.mainui

import android.widget.Toast
import app.document.core.DocumentManager
import app.modal.ModalCallback
import app.modal.ModalListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout

class PasswordDialogCallback(
    val activity: MainActivity,
    val filePath: String,
    val fileName: String,
    val layout: DocumentPasswordLayout,
    callback: ModalCallback?
) : ModalListener {

    val listener: ModalCallback? = callback

    /**
     * Dismissing the modal without a valid password still closes the layout and calls the
     * callback's onOpen.
     */
    override fun onClose() {
        layout.close()
        val listener = listener
        if (listener != null) {
            listener.onOpen()
        }
    }

    override fun handleAction(password: String): Boolean {
        var isValid = DocumentManager.checkDocumentPassword(filePath, fileName, password)
        if (!isValid) {
            Toast.makeText(activity, R.string.msg_invalid_password, Toast.LENGTH_SHORT).show()
        }
        if (isValid) {
            layout.close()
            val listener = listener
            if (listener != null) {
                listener.onResult(filePath)
            }
            return true
        }
        return false
    }
}
