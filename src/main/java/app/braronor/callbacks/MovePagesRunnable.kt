/*
 * Moves the selected pages of a dragged source document into a target file item. It resolves the
 * item, loads its document info, and calls moveDocumentPages with the target document's key as
 * destination and the given index. A MovePagesCallback is built with the source session, the
 * target document, the title format and the target index. It shares the sourceKeys list that the
 * same move call receives.
 */
package app.braronor.callbacks

import app.document.core.DocumentManager
import app.pdf.session.PdfDocumentSession
import com.belvirix.flexcilnote.pdfNavigation.MovePagesCallback
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class MovePagesRunnable(
    private val moveTargetFileItemKey: String,
    private val layout: PDFPagesNavigationLayout,
    private val draggingSrcDocumentKey: String,
    private val movingInfo: PdfPageMovingInfo,
    private val index: Int,
    private val draggingSrcDocItem: PdfDocumentSession,
    private val movingProcessTitleFmt: String,
    private val targetIndex: Int
) : Runnable {

    /**
     * Stops silently when the target file item or its document cannot be resolved.
     */
    override fun run() {
        val fileItem = DocumentManager.getFileItem(moveTargetFileItemKey, true)
        // Document info is loaded before getDocument is called, so the document is read after the
        // load.
        fileItem?.loadDocumentInfo()
        val mpDocInfo = fileItem?.getDocument()
        // The target document's key becomes the destination for the move. A missing file item or
        // document ends the run with no move and no callback.
        val folderPath = fileItem?.getDocument()?.getKey() ?: return

        val sourceKeys = ArrayList<String>()
        if (mpDocInfo != null) {
            val ctx = layout.context
            val moveListener = MovePagesCallback(
                layout,
                sourceKeys,
                draggingSrcDocumentKey,
                movingInfo,
                draggingSrcDocItem,
                mpDocInfo,
                movingProcessTitleFmt,
                targetIndex
            )
            DocumentManager.moveDocumentPages(
                ctx,
                draggingSrcDocumentKey,
                movingInfo.selectedPageKeys,
                folderPath,
                index,
                true,
                sourceKeys,
                moveListener
            )
        }
    }
}
