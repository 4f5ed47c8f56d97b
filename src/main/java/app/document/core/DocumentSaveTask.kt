/*
 * Handles a processed PDF by copying it, without incremental save, to a new file in the document's
 * attachment folder, named with a random upper-case UUID. It then points each page that has an
 * attachment page at that file, registers the file on the document, and saves the document
 * synchronously. The result reaches progressListener: onComplete when both the copy and the save
 * succeed, onDismiss otherwise. Errors and processor readiness are ignored.
 */
package app.document.core

import android.content.Context
import android.util.ArrayMap
import app.callbacks2.ScrollListener
import app.drawing.model.StoragePaths
import app.pdf.processing.PdfProcessingHost
import app.pdf.session.PdfDocumentSession
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import java.util.Locale
import java.util.UUID

class DocumentSaveTask(val docKey: String, val context: Context, val pages: ArrayList<DocumentPage>, val retainAttachmentSet: ArrayMap<String, String>, val newAttachments: ArrayList<DocumentPage>, val dataSource: PdfDocumentSession, val previousDataSource: PdfDocumentSession, val attachments: List<DocumentPage>, val totalCount: Int, val existingPageKeys: ArrayList<String>, val progressListener: ScrollListener?) : PdfProcessingHost.PdfDocumentCallback {
    /**
     * Always false, so saveDocumentSync is always asked for a non-incremental save.
     */
    val incremental = false

    override fun onFinished(document: PdfDocument) {
        val uuid = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        val destPath = StoragePaths.documentPdfAttachmentPath(docKey)
        val savePath = "$destPath/$uuid"
        val saved = document.saveAsCopy(context, savePath, PdfDocumentSaveFlags.NO_INCREMENTAL)
        val listener = progressListener
        if (saved) {
            for (page in pages) {
                val attachmentPage = page.attachmentPage
                if (attachmentPage == null) {
                    continue
                }
                // Reverse lookup in retainAttachmentSet: finds the key whose value is this page's
                // key, or null when no entry has it.
                val oldKey = retainAttachmentSet.entries.firstOrNull { it.value == page.pageKey }?.key
                // The last newAttachments entry whose key equals oldKey sets the index, and with
                // no match it stays 0. For example, keys [A, B, A] with oldKey A give 2.
                var pageIndex = 0
                for (i in newAttachments.indices) {
                    val pg = newAttachments.getOrNull(i)
                    if (pg != null && pg.pageKey == oldKey) {
                        pageIndex = i
                    }
                }
                page.attachmentPage!!.update(uuid, pageIndex)
            }
            val fileItem = DocumentManager.findDocument(docKey)
            // Adds the new UUID to the document found for docKey. When no document is found, this
            // step is skipped but the save below still runs.
            fileItem?.document?.putAttachment(uuid, "", true)
            // Save progress values are forwarded to the listener's onScrolled.
            val result = DocumentManager.saveDocumentSync(dataSource, previousDataSource, docKey, pages, attachments, retainAttachmentSet, totalCount, incremental, existingPageKeys, { value: Int ->
                listener?.onScrolled(value)
            })
            if (result) {
                listener?.onComplete()
                return
            }
        }
        // Reached when the copy fails or saveDocumentSync returns false.
        listener?.onDismiss()
    }

    override fun onError(code: PdfProcessingHost.PdfErrorCode) {
    }

    override fun onProcessorReady(processor: PdfProcessor) {
    }
}
