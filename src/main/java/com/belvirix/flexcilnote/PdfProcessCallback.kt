/*
 * Bridges PDF processing results into page export. When the processor finishes, it gathers the
 * selected pages from a session on the file item and asks the activity to process them into the
 * PDF. It hands SaveCopyCallback on to write the result into dirPath. Errors and processor
 * readiness pass straight to the page-select listener.
 */
package com.belvirix.flexcilnote

import app.annotation.DocumentStore
import app.fileitem.FileItem
import app.pdf.processing.PdfProcessingHost.PdfDocumentCallback
import app.pdf.processing.PdfProcessingHost.PdfErrorCode
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppSettings
import app.filemanager.option.ExportType
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference

class PdfProcessCallback(
    private val fileItem: FileItem,
    private val listener: MainActivity.PageSelectListener,
    private val activity: MainActivity,
    private val documentStore: DocumentStore,
    private val dirPath: String,
    private val pageKeys: List<String>
) : PdfDocumentCallback {
    
    override fun onFinished(document: PdfDocument) {
        activity.showProcessingProgress(R.string.progressing_msg_save_annotation, null)
        
        val session = PdfDocumentSession(fileItem)
        // With no objects directory this returns after showing the save-annotation progress, so
        // processPdfPages and the save callback never run.
        val objectsDir = session.document?.getObjectsDir() ?: return
        val docKey = session.getDocKey()
        
        val pageList = arrayListOf<DocumentPage>()
        // Keys with no matching page are skipped, so pageList can be shorter than pageKeys. Both
        // lists are passed on.
        pageKeys.forEach { key ->
            session.getPageByKey(key)?.let {
                pageList.add(it)
            }
        }
        
        // Flattening is chosen only when the stored export mode equals the flatten type's value.
        val isFlatten = AppSettings.extraSettings.getExportMode() == ExportType.EXPORT_FLATTEN.getValue()
        
        // Processes index 0 through pageList.size - 1. For three found pages that is 0 to 2; an
        // empty list gives 0 to -1.
        activity.processPdfPages(
            docKey,
            objectsDir,
            document,
            pageList,
            pageKeys,
            0,
            pageList.size - 1,
            isFlatten,
            documentStore,
            SaveCopyCallback(listener, document, dirPath, activity, fileItem)
        )
    }
    
    override fun onError(code: PdfErrorCode) {
        listener.onError(code)
    }
    
    override fun onProcessorReady(processor: PdfProcessor) {
        // Wraps the processor in a WeakReference, so the listener does not keep it alive.
        listener.onProcessorReady(WeakReference(processor))
    }
}
