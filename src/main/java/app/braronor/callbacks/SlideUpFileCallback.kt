/*
 * Routes file and template events like FileNavDelegateCallback, and also controls the dimming of
 * an optional slide-up layout. Dimming is turned off when a file is picked. It is turned back on
 * before the delegate hears of a template selection, cancel, dismiss or done.
 */
package app.braronor.callbacks

import app.addpage.AddPageListener
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout

class SlideUpFileCallback(
    private val slideUpLayout: SlideUpContainerLayout?,
    private val delegate: AddPageListener?,
    private val container: PDFFilesNavigationContainerMain
) : AddPageListener {
    override fun onFileSelected(pos: Int, fileKey: String) {
        slideUpLayout?.setDimmed(false)
        val before = ArrayList<String>()
        // The load's result comes back through onTemplateSelected, which restores the dim. The
        // layout stays undimmed until that happens or until the flow is cancelled, dismissed or
        // done.
        container.loadPages(fileKey, pos, before, true) { t -> onTemplateSelected(fileKey, t) }
    }
    override fun onTemplateSelected(fileKey: String, selecteTemplateName: String) {
        slideUpLayout?.setDimmed(true)
        delegate?.onTemplateSelected(fileKey, selecteTemplateName)
    }
    override fun onCancel() { slideUpLayout?.setDimmed(true); delegate?.onCancel() }
    override fun onDismiss() { slideUpLayout?.setDimmed(true); delegate?.onDismiss() }
    override fun onDone() { slideUpLayout?.setDimmed(true); delegate?.onDone() }
}
