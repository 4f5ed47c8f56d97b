/*
 * Passes add-page events on to an optional delegate, except file selection. On file selection, the
 * container loads the chosen file's pages at the given position with a new empty list. The string
 * the load reports back goes to onTemplateSelected with the same file key.
 */
package app.braronor.callbacks

import app.addpage.AddPageListener
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

class FileNavDelegateCallback(
    private val delegate: AddPageListener?,
    private val container: PDFFilesNavigationContainerMain
) : AddPageListener {
    override fun onFileSelected(pos: Int, fileKey: String) { val before = ArrayList<String>(); container.loadPages(fileKey, pos, before, true) { t -> onTemplateSelected(fileKey, t) } }
    override fun onTemplateSelected(fileKey: String, selecteTemplateName: String) { delegate?.onTemplateSelected(fileKey, selecteTemplateName) }
    override fun onCancel() { delegate?.onCancel() }
    override fun onDismiss() { delegate?.onDismiss() }
    override fun onDone() { delegate?.onDone() }
}
