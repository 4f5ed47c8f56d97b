/*
 * Drives a chained export of several documents, one index at a time. Each callback handles
 * startIndex. When its file is created, it hands the next index back to
 * activity.exportSelectedDocument, and completion fires only after the last file. Cancellation is
 * read from the shared cancelListener, which also holds the processor reference while a file is
 * being produced.
 */
package com.belvirix.flexcilnote

import android.widget.Toast
import app.annotation.DocumentStore
import app.callbacks2.ProcessingResultListener
import app.mainui.PdfCancelClickListener
import app.pdf.processing.PdfProcessingHost.PdfErrorCode
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference

internal class MultiPdfExportCallback(
    private val activity: MainActivity,
    private val startIndex: Int,
    private val files: List<*>,
    private val cancelListener: PdfCancelClickListener,
    private val resultListener: ProcessingResultListener,
    private val exportDocStore: DocumentStore
) : MainActivity.PageSelectListener {

    override fun onStart() {
        resultListener.onStart()
    }

    override fun isCanceled(): Boolean = cancelListener.isCancelled

    override fun onDismiss() {
        resultListener.onDismiss()
    }

    /**
     * A cancel seen after a file was made stops the chain and is reported through onStart, not
     * onComplete.
     */
    override fun onFileCreated(filePath: String, fileName: String) {
        if (cancelListener.isCancelled) {
            cancelListener.setProcessorRef(null)
            onStart()
            return
        }

        val nextIndex = startIndex + 1
        // For example, with 3 files and startIndex 1, nextIndex 2 is at most lastIndex 2, so the
        // chain continues; with startIndex 2, nextIndex 3 ends it.
        if (files.lastIndex >= nextIndex) {
            activity.exportSelectedDocument(nextIndex, resultListener, files)
        } else {
            cancelListener.setProcessorRef(null)
            if (exportDocStore.copyrightEnabled) {
                Toast.makeText(activity, R.string.copyright_export_msg_included_copyrightobj, Toast.LENGTH_SHORT).show()
            }
            resultListener.onComplete()
        }
    }

    /**
     * An error ends the whole chain; later documents are not exported.
     */
    override fun onError(code: PdfErrorCode) {
        cancelListener.setProcessorRef(null)
        if (cancelListener.isCancelled) {
            resultListener.onStart()
        } else {
            resultListener.onDismiss()
        }
    }

    override fun onProcessorReady(ref: WeakReference<PdfProcessor>) {
        val format = activity.resources.getText(R.string.progressing_title_multiple_pdfexport_fmt).toString()
        // The title shows the 1-based position, so startIndex 0 of 4 files gives 1 and 4.
        val title = String.format(format, startIndex + 1, files.size)
        activity.setProcessingTitle(title)
        cancelListener.setProcessorRef(ref)
    }
}
