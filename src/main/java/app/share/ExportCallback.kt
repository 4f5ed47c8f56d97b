/*
 * Receives the outcome of PDF processing for a share export. While processing runs, it keeps a
 * weak reference to the processor on the shared cancel listener. When a document is finished, it
 * switches the progress overlay to saving and posts a ShareExportTask, unless the user has already
 * cancelled.
 */
package app.share

import android.widget.Toast
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import app.fileitem.FileItem
import app.pdf.processing.PdfProcessingHost
import java.lang.ref.WeakReference

class ExportCallback(
    val fileItem: FileItem,
    val cancelListener: PdfCancelClickListener,
    val activity: WritingViewActivity,
    val pageKey: String,
    val shareDirName: String,
    val withAnnotations: Boolean
) : PdfProcessingHost.PdfDocumentCallback {
    /**
     * Clearing the reference first means a later cancel click no longer reaches the finished
     * processor. The listener is then reattached to the overlay so it can stop the coming export.
     */
    override fun onFinished(document: PdfDocument) {
        cancelListener.processorRef = null
        WritingViewActivity.showSaveProgress(activity, R.string.progressing_msg_save_annotation)
        activity.processingProgressLayout?.let {
            it.setCancelActionListener(cancelListener)
        }
        if (cancelListener.clicked) {
            cancelListener.processorRef = null
            WritingViewActivity.hideProgress(activity)
            return
        }
        var decorView = activity.window.decorView
        decorView.post(ShareExportTask(fileItem, document, pageKey, withAnnotations, activity, shareDirName, cancelListener));
    }

    /**
     * The error code is not examined, so every error hides progress and shows the same failure
     * toast.
     */
    override fun onError(code: PdfProcessingHost.PdfErrorCode) {
        WritingViewActivity.hideProgress(activity)
        Toast.makeText(activity, R.string.error_fail_make_pdf, Toast.LENGTH_SHORT).show()
    }

    /**
     * The reference is weak, so the cancel listener can stop the running processor without keeping
     * it alive.
     */
    override fun onProcessorReady(processor: PdfProcessor) {
        cancelListener.processorRef = WeakReference(processor)
    }
}
