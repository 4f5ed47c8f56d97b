package app.document.core

import android.content.Context
import app.callbacks2.ScrollListener
import app.pdf.session.PdfDocumentSession
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body of the split copy when every selected page is a template page: runs
 * processDocumentsRecursively from the first entry with every captured argument passed through.
 * Written in Kotlin in place of SplitCopyPagesContinuation.java, a decompiled SuspendLambda that
 * could not be handed to launch.
 */
class SplitCopyPagesContinuation(
    private val context: Context,
    private val sourceDocument: PdfDocumentSession,
    private val targetPdfDocument: PdfDocumentSession,
    private val pdfDocuments: MutableMap<String, PdfDocument>,
    private val templatePages: List<DocumentManager.TemplateAttachmentCopyData>,
    private val fileName: String,
    private val targetItems: MutableList<DocumentPage>,
    private val nameMap: MutableMap<String, String>,
    private val templateStartIndex: Int,
    private val targetItemIds: MutableList<String>,
    private val metadataMap: MutableMap<String, String>,
    private val keepSource: Boolean,
    private val extraIds: MutableList<String>,
    private val progressCallback: ScrollListener?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DocumentManager.processDocumentsRecursively(
            context, sourceDocument, targetPdfDocument, pdfDocuments, templatePages, fileName,
            targetItems, nameMap, templateStartIndex, 0, 0, targetItemIds, metadataMap, keepSource,
            extraIds, SplitCopyPagesCallback(progressCallback)
        )
    }
}
