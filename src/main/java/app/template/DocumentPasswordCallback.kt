/*
 * Modal handler that checks a password typed for a protected PDF and, if the document opens with
 * it, imports it as a custom template. handleAction tests the password by opening the document,
 * shows a toast on failure and returns whether it was valid. onClose hides the keyboard and
 * deletes the file at filePath.
 */
package app.template

import android.widget.Toast
import app.modal.ModalListener
import app.pdf.session.FileHelper
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import java.io.File

class DocumentPasswordCallback(
    private val templateCustomLayout: TemplateCustomLayout,
    private val filePath: String,
    private val passwordLayout: DocumentPasswordLayout,
    private val destPath: String
) : ModalListener {

    override fun handleAction(password: String): Boolean {
        // The password is valid if the document opens with it.
        val isValidPassword = try {
            // The path is marked busy while it opens. The catch clears that mark even when the
            // open throws.
            FileHelper.acquireFilePath(filePath)
            PdfDocument(filePath, password, true)
            FileHelper.releaseFilePath(filePath)
            true
        } catch (e: Exception) {
            FileHelper.releaseFilePath(filePath)
            false
        }
        // A wrong password only shows a toast, and the file is kept here so another password can
        // be tried.
        if (!isValidPassword) {
            Toast.makeText(templateCustomLayout.context, R.string.msg_invalid_password, Toast.LENGTH_SHORT).show()
        }
        if (isValidPassword) {
            passwordLayout.hideKeyboard()
            TemplateCustomLayout.importPdfTemplate(templateCustomLayout, destPath, filePath, password)
        }
        return isValidPassword
    }

    /**
     * Closing deletes the file at filePath, whether or not an import ran.
     */
    override fun onClose() {
        passwordLayout.hideKeyboard()
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }
}
