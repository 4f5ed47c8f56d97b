/*
 * Reacts to the rename panel. On confirm it renames the file at filePath through DocumentManager,
 * adds the item's document key, if any, to the container's documentKeys, and reloads the page and
 * file lists. Cancel does nothing.
 */
package app.braronor.callbacks

import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.slideup.FileEditLayout

class FileRenameListener(val item: FileItem, private val container: PDFFilesNavigationContainerMain, val filePath: String) : FileEditLayout.ActionListener {

    override fun onRename(name: String) {
        DocumentManager.renameFile(filePath, name)
        item.document?.getKey()?.let {
            container.documentKeys.add(it)
        }
        container.pagesNavigationLayout?.reloadPages()
        container.filesNavigationLayout?.refreshListForType()
    }

    override fun onCancel() {}
}
