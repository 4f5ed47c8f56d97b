/*
 * Follows the export flow for one document and outline. onStart dismisses the export option modal.
 * onComplete looks up the file item, shows a progress message with a cancel hook and posts a
 * PageSaveTask with a flatten flag read from the app settings. Whether or not the item is found,
 * onComplete also posts LayoutRunnable mode 0 after 250 ms, which dismisses the modal again.
 */
package app.share

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import app.document.core.DocumentManager
import app.filemanager.option.ExportType
import app.pdf.settings.AppSettings

class PageExportCallback(
    private val layout: PDFExportOptionLayout,
    private val activity: WritingViewActivity,
    private val docKey: String,
    private val outlineKey: String
) : ProcessingResultListener {

    override fun onStart() {
        this.layout.getModalController()?.dismiss()
    }

    override fun onDismiss() {
    }

    override fun onComplete() {
        // When no file item is found, no progress or save task starts, and only the delayed
        // dismiss below runs.
        val item = DocumentManager.findFileItem(this.docKey, true)
        if (item != null) {
            // Flatten is true only when the stored export type equals the value of EXPORT_FLATTEN.
            val exportFlatten = AppSettings.extraSettings.exportType == ExportType.EXPORT_FLATTEN.value
            WritingViewActivity.showProgressMessage(this.activity, R.string.progressing_msg_create_pdfdoc)
            // The same listener instance is given to the progress view and to the save task.
            val cancelListener = PdfCancelClickListener()
            val progressInfo = this.activity.getDefaultProgress()
            if (progressInfo != null) {
                progressInfo.setCancelActionListener(cancelListener)
            }
            this.activity.getWindow().getDecorView().post(PageSaveTask(
                item,
                cancelListener,
                this.activity,
                this.docKey,
                this.outlineKey,
                exportFlatten
            ))
        }
        this.activity.getWindow().getDecorView().postDelayed(LayoutRunnable(this.layout, 0), 250L)
    }
}
