/*
 * Receives the result of preparing a PDF for sharing and passes a finished document on to
 * SharePagesRunnable. A ProcessorCancelClickListener is shared by the callbacks: it holds the
 * running processor and its cancelled flag decides whether the document is shared or closed.
 * Errors re-enable processing and show a failure toast.
 */
package app.braronor.callbacks

import android.widget.Toast
import app.fileitem.FileItem
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import java.lang.ref.WeakReference
import app.pdf.processing.PdfProcessingHost

class PdfShareCallback(
    private val fileItem: FileItem,
    private val cancelListener: ProcessorCancelClickListener,
    private val navigationContainer: PDFFilesNavigationContainerMain,
    private val shareDirName: String,
    private val selectedPageKeys: List<String>,
    private val forceCopy: Boolean
) : PdfProcessingHost.PdfDocumentCallback {

    override fun onFinished(document: PdfDocument) {
        cancelListener.processorRef = null
        navigationContainer.showProgress(R.string.progressing_msg_save_annotation, false)
        navigationContainer.setProcessingCancelListener(cancelListener)
        // When cancelled, the document must be closed here, because SharePagesRunnable, which
        // closes it otherwise, is never posted.
        if (cancelListener.cancelled) {
            cancelListener.processorRef = null
            document.close()
            navigationContainer.setProcessingActive(true)
        } else {
            // post queues the share on the view's message queue instead of running it inside this
            // callback.
            navigationContainer.post(SharePagesRunnable(fileItem, document, selectedPageKeys, forceCopy, navigationContainer, shareDirName, cancelListener))
        }
    }

    override fun onError(code: PdfProcessingHost.PdfErrorCode) {
        navigationContainer.setProcessingActive(true)
        Toast.makeText(navigationContainer.context, R.string.error_fail_make_pdf, Toast.LENGTH_SHORT).show()
    }

    override fun onProcessorReady(processor: PdfProcessor) {
        // A WeakReference lets the listener reach the processor for cancelling without keeping it
        // alive.
        cancelListener.processorRef = WeakReference(processor)
    }
}
