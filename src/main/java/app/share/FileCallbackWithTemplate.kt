/*
 * Turns an add-page request into a template picker and forwards every later callback to an
 * optional delegate. onAddPageRequested opens the template selection for the given file and index.
 * The chosen template name comes back through onTemplateSelected, which hands it to the delegate.
 */
package app.share

import app.pages.AddPageListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import java.util.ArrayList

class FileCallbackWithTemplate(
    delegate: WritingViewActivity.AddPageHandler?,
    private val activity: WritingViewActivity
) : AddPageListener {

    /**
     * Every forwarding call below does nothing when this is null.
     */
    private val delegate: AddPageListener? = delegate

    override fun onAddPageRequested(selectedIndex: Int, fileKey: String) {
        val w = activity
        ArrayList<String>()
        WritingViewActivity.selectPageTemplate(
            w,
            fileKey,
            selectedIndex,
            true,
            { selecteTemplateName -> this.onTemplateSelected(fileKey, selecteTemplateName) },
            {}
        )
    }

    override fun onTemplateSelected(fileKey: String, selecteTemplateName: String) {
        delegate?.onTemplateSelected(fileKey, selecteTemplateName)
    }

    override fun onCancel() {
        delegate?.onCancel()
    }

    override fun onDismiss() {
        delegate?.onDismiss()
    }

    override fun onClose() {
        delegate?.onClose()
    }
}
