/*
 * Turns an add-page request into a template picker for the given file and index. It passes two
 * callbacks: a TemplateFileHandler built from this listener and the file key, and an
 * ActivityDoneCallback for the activity. The remaining callbacks forward to the optional delegate
 * and do nothing without one.
 */
package app.share

import app.pages.AddPageListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import java.util.ArrayList

class WritingFileCallback(
    delegate: WritingViewActivity.AddPageHandler?,
    private val activity: WritingViewActivity
) : AddPageListener {

    private val delegate: AddPageListener? = delegate

    override fun onAddPageRequested(selectedIndex: Int, fileKey: String) {
        val well = activity
        ArrayList<String>()
        WritingViewActivity.selectPageTemplate(
            well,
            fileKey,
            selectedIndex,
            true,
            TemplateFileHandler(this, fileKey),
            ActivityDoneCallback(well)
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
