/*
 * Handles confirm and cancel from the folder edit slide-up for one folder key. On confirm it
 * updates the folder, keeps the file list's current root key, and then posts a delayed UI task
 * that refers to that folder.
 */
package app.braronor.callbacks

import app.document.core.DocumentManager
import androidx.fragment.app.UiActionTask
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout

internal class FolderEditListener(
    private val navContainer: PDFFilesNavigationContainerMain,
    private val folderKey: String
) : FolderEditLayout.FolderEditListener {
    /**
     * The confirmed color value is passed as the first argument of onFolderEdited.
     */
    override fun onConfirm(color: Int, name: String) = onFolderEdited(color, name)
    override fun onCancel() = onEditCancelled()

    fun onFolderEdited(index: Int, newName: String) {
        DocumentManager.updateFolder(index, folderKey, newName)
        // The root key is saved before the delayed task runs, so the list can go back to the same
        // root.
        navContainer.fileNavListRootKey =
            navContainer.filesNavigationLayout?.currentDocumentListRootKey
        // Nothing is posted when the files layout is absent.
        navContainer.filesNavigationLayout?.let { fnl ->
            fnl.postDelayed(UiActionTask(11, folderKey, fnl, null), fnl.fileItemDelayMs)
        }
    }

    fun onEditCancelled() {}
}
