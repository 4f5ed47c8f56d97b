/*
 * The progress UI is tied to the processor's lifecycle. onProcessorReady shows progress and
 * registers the cancel listener, and each ending callback clears the processor reference and hides
 * progress.
 */
package com.belvirix.flexcilnote

import android.widget.Toast
import app.annotation.DocumentStore
import app.mainui.PdfCancelClickListener
import app.pdf.processing.PdfProcessingHost.PdfErrorCode
import app.mainui.ShareFileTask
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference

/**
 * Export callback for a single PDF: dismisses the progress dialog when the export
 * ends and shares the file once it has been created.
 */
internal class SinglePdfExportCallback(
    private val activity: MainActivity,
    private val cancelListener: PdfCancelClickListener,
    private val exportDocStore: DocumentStore
) : MainActivity.PageSelectListener {

    override fun onStart() {
        activity.hideProgress()
    }

    override fun isCanceled(): Boolean = cancelListener.isCancelled

    override fun onDismiss() {
        activity.hideProgress()
    }

    /**
     * The processor reference is dropped before anything else, so later cancel taps no longer
     * reach it.
     */
    override fun onFileCreated(filePath: String, fileName: String) {
        cancelListener.setProcessorRef(null)
        activity.hideProgress()
        if (exportDocStore.copyrightEnabled) {
            Toast.makeText(activity, R.string.copyright_export_msg_included_copyrightobj, Toast.LENGTH_SHORT).show()
        }
        // Posting to the decor view runs the share task on the UI thread after this callback
        // returns.
        activity.window.decorView.post(
            ShareFileTask("application/pdf", activity, java.io.File(filePath), filePath, fileName)
        )
    }

    override fun onError(code: PdfErrorCode) {
        cancelListener.setProcessorRef(null)
        activity.hideProgress()
        // A failure after the user cancelled shows no error toast.
        if (!cancelListener.isCancelled) {
            Toast.makeText(activity, R.string.error_fail_make_pdf, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onProcessorReady(ref: WeakReference<PdfProcessor>) {
        // The progress message is shown first, then cancel taps are routed to cancelListener, and
        // only then does it receive the processor reference.
        MainActivity.showProgressMessage(activity, R.string.progressing_msg_create_pdfdoc, R.string.export)
        activity.setProcessingCancelListener(cancelListener)
        cancelListener.setProcessorRef(ref)
    }
}
