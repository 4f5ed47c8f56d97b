/*
 * Turns a confirmed folder editor into a new folder under the list root now shown. It then resets
 * the list to that root and posts a follow-up task that carries the new folder's key.
 */
package com.belvirix.flexcilnote.pdfNavigation

import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import app.document.core.DocumentManager
import androidx.appcompat.app.TargetTaskRunnable

class FolderCreateListener(private val main: PDFFilesNavigationContainerMain) :
    FolderEditLayout.FolderEditListener {

    override fun onCancel() {}

    override fun onConfirm(color: Int, name: String) = onFolderCreate(color, name)

    fun onFolderCreate(columnCount: Int, newFolderName: String) {
        val rootKey = main.filesNavigationLayout?.currentDocumentListRootKey
        val folderKey = DocumentManager.createFolder(rootKey, columnCount, newFolderName, null, true)
        main.setFileNavListRootKey(rootKey)
        main.post(TargetTaskRunnable(main, 11, folderKey))
    }
}
