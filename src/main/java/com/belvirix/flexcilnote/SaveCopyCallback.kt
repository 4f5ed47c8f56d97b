/*
 * Finishes a page export by saving the processed PDF as a copy or by abandoning it. onHide writes
 * the document to a unique .pdf path in dirPath and reports the result. onShow dismisses the
 * listener and closes the document.
 */
package com.belvirix.flexcilnote

import app.annotation.AppStartupHelper
import app.callbacks2.ViewStateController
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pdf.processing.PdfProcessingHost.PdfErrorCode
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import geometry.FileStorage

class SaveCopyCallback(
    private val listener: MainActivity.PageSelectListener,
    private val document: PdfDocument,
    private val dirPath: String,
    private val activity: MainActivity,
    private val fileItem: FileItem
) : ViewStateController {
    
    override fun onShow() {
        // Closing errors here are swallowed, so the dismiss is not interrupted.
        listener.onDismiss()
        try {
            document.close()
        } catch (e: Exception) {
        }
    }
    
    override fun onHide() {
        AppStartupHelper.clearFontCache()
        // Example: a device name "Notes" becomes "Notes.pdf", then a name unique within dirPath.
        val name = DocumentManager.makeDeviceFileName(activity, fileItem.name)
        val pdfName = String.format("%s.pdf", name)
        val uniqueName = FileStorage.BitmapDecoder.uniqueFileName(dirPath, pdfName)
        val targetPath = FileStorage.BitmapDecoder.joinPath(dirPath, uniqueName)
        
        try {
            // Saves a full, non-incremental copy; the document is closed on every path, including
            // exceptions.
            val success = document.saveAsCopy(activity, targetPath, PdfDocumentSaveFlags.NO_INCREMENTAL)
            document.close()
            if (success) {
                listener.onFileCreated(targetPath, uniqueName)
            } else {
                listener.onError(PdfErrorCode.OTHERS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            document.close()
            listener.onError(PdfErrorCode.OTHERS)
        }
    }
    
    /**
     * Reports the listener's cancel state as visibility.
     */
    override fun isVisible(): Boolean = listener.isCanceled()
}
