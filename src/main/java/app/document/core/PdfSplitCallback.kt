/*
 * Receives a finished PdfDocument from the PDF processing host, records it in pdfDocuments under
 * subPath, and saves a non-incremental copy into the document's PDF attachment folder. After a
 * successful save with page entries, it passes the sessions, pages, names and counts to
 * DocumentManager.processDocumentsRecursively in a background coroutine and forwards that call's
 * progress to the ScrollListener. Otherwise, and on any error, it only calls onDismiss.
 * onProcessorReady does nothing.
 */
package app.document.core

import android.content.Context
import android.util.ArrayMap
import app.callbacks2.ScrollListener
import app.drawing.model.StoragePaths
import app.pdf.session.PdfDocumentSession
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.pdf.processing.PdfProcessingHost

class PdfSplitCallback(private val listener: ScrollListener?, private val basePath: String, private val subPath: String, private val pdfDocuments: ArrayMap<String, PdfDocument>, private val context: Context, private val pageEntries: ArrayList<DocumentManager.TemplateAttachmentCopyData>, private val templateRef: PdfDocumentSession, private val pdfRef: PdfDocumentSession, private val documentPages: MutableList<DocumentPage>, private val pageNames: ArrayMap<String, String>, private val pageCount: Int, private val keepOriginal: Boolean, private val entryNames: ArrayList<String>) : PdfProcessingHost.PdfDocumentCallback {
    override fun onFinished(document: PdfDocument) {
        // The target is the basePath attachment folder joined with subPath, e.g. subPath "a.pdf"
        // gives ".../a.pdf".
        val path = String.format("%s/%s", StoragePaths.documentPdfAttachmentPath(this.basePath), this.subPath)
        // The document goes into the map before saving, so it stays there even if the save fails.
        this.pdfDocuments.put(this.subPath, document)
        if (document.saveAsCopy(this.context, path, PdfDocumentSaveFlags.NO_INCREMENTAL)) {
            // A new empty map and list go into the recursive call, together with the two zero
            // starting values.
            val arrayMap = ArrayMap<String, String>()
            val arrayList = ArrayList<String>()
            // With no entries nothing more runs, and the listener gets only the end signal
            // after a successful save.
            if (this.pageEntries.isNotEmpty()) {
                // Copy the template attachments and pages in the background
                CoroutineScope(Dispatchers.IO).launch {
                    // The work runs in a new IO-dispatcher scope, so onFinished returns before
                    // copying ends and the job is not tied to any caller's scope.
                    DocumentManager.processDocumentsRecursively(
                        context,
                        templateRef,
                        pdfRef,
                        pdfDocuments,
                        pageEntries,
                        subPath,
                        documentPages,
                        pageNames,
                        pageCount,
                        0,
                        0,
                        arrayList,
                        arrayMap,
                        keepOriginal,
                        entryNames,
                        object : DocumentManager.ProgressCallback {
                            // Progress is mapped as follows: onBegin goes to the listener's
                            // onComplete, onPage to onScrolled with the page index, and onEnd to
                            // onDismiss.
                            override fun onBegin() {
                                listener?.onComplete()
                            }

                            override fun onPage(pageIndex: Int) {
                                listener?.onScrolled(pageIndex)
                            }

                            override fun onEnd() {
                                listener?.onDismiss()
                            }
                        })
                }
            } else {
                listener?.onDismiss()
            }
        } else if (listener != null) {
            // A failed save skips all copying and only dismisses.
            listener.onDismiss()
        }
    }

    override fun onProcessorReady(processor: PdfProcessor) {
    }

    /**
     * Every error code gets the same response, onDismiss.
     */
    override fun onError(code: PdfProcessingHost.PdfErrorCode) {
        if (listener != null) {
            listener.onDismiss()
        }
    }
}
