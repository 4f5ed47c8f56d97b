/*
 * Opens a document, either by asking for its PDF password in a modal popup or by running a UI
 * action task directly. Missing file items or documents end the call silently.
 */
package com.belvirix.flexcilnote

import app.control.DrawingResources
import app.control.KeyMaps
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.mainui.PasswordDialogCallback
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout

class PasswordPromptAction(
    private val fileItem: FileItem?,
    private val activity: MainActivity,
    private val docKey: String?,
    private val onComplete: () -> Unit,
    private val keyMaps: KeyMaps
) : () -> Unit {
    
    override fun invoke() {
        // Returns with no UI if either the item or its document info is missing.
        val item = fileItem ?: return
        val docInfo = item.document ?: return
        
        if (item.isLockedPdf()) {
            // Takes the first key of the decrypted attachments as the password. With no keys it
            // uses an empty string.
            val password = docInfo.getDecryptedAttachments().keys.firstOrNull() ?: ""
            val callback = WritingOpenCallback(activity, onComplete)
            
            // With no docKey, or with no file item found for it, no popup is shown and onComplete
            // is never run.
            if (docKey != null && password != null) {
                val fileRefItem = DocumentManager.findFileItem(docKey, true)
                if (fileRefItem != null) {
                    // If the inflated view is not a DocumentPasswordLayout, the cast yields null
                    // and nothing is shown.
                    val layout = activity.getModalPopupView(R.layout.modal_popup_pdfpassword) as? DocumentPasswordLayout
                    layout?.let {
                        it.title = fileRefItem.name
                        it.popupListener = (
                            PasswordDialogCallback(
                                activity, docKey, password, it, callback
                            )
                        )
                        activity.showModalPopup(it, DrawingResources.passwordPopupSize)
                    }
                }
            }
        } else {
            // Unlocked items skip the password popup entirely.
            androidx.fragment.app.UiActionTask(5, activity, docKey, keyMaps).run()
        }
    }
}
