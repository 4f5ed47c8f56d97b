/*
 * Finishes a PDF job started for a custom template layout. On success it renders page 0 with
 * annotations into a full-quality JPEG preview and flattens that page. It then saves a
 * non-incremental copy to outputPath, closes the source document, releases and deletes the
 * temporary working file, and hands both paths to the layout. On error it only closes the source
 * and removes the temporary file. onProcessorReady does nothing.
 */
package app.template

import android.graphics.Bitmap
import java.io.File

import app.pdf.session.FileHelper
import app.pdf.settings.AnnotationFilters
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.androidpdfium.PdfFlattenFlags
import com.belvirix.androidpdfium.PdfPageRenderFlags
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import geometry.FileStorage
import app.pdf.processing.PdfProcessingHost

class TemplatePdfRenderCallback(
    val layout: TemplateCustomLayout,
    val outputPath: String,
    val sourceDocument: PdfDocument,
    val tempFilePath: String,
    val previewPath: String
) : PdfProcessingHost.PdfDocumentCallback {

    override fun onProcessorReady(processor: PdfProcessor) {
    }

    override fun onFinished(document: PdfDocument) {
        val bitmap: Bitmap
        val pdfPage = document.loadPage(0)

        if (pdfPage != null) {
            val pageSize = pdfPage.pageInfo.size
            // Page sizes are truncated to whole pixels. For example, 595.3 x 841.9 gives a 595 x
            // 841 bitmap.
            bitmap = Bitmap.createBitmap(pageSize.width.toInt(), pageSize.height.toInt(), Bitmap.Config.ARGB_8888)
            document.renderPageWithBitmap(0, bitmap, 0, 0, pageSize.width.toInt(), pageSize.height.toInt(), 0,
                PdfPageRenderFlags.ANNOT.value, AnnotationFilters.getRenderFilters())
            FileStorage.helper.saveBitmap(bitmap, previewPath, Bitmap.CompressFormat.JPEG, 100)
            // Flattening comes after the preview render and before saveAsCopy. The preview
            // therefore shows the live annotations, and the saved copy has them merged into the
            // page content.
            pdfPage.flatten(PdfFlattenFlags.FLAT_NORMALDISPLAY)
            pdfPage.close()
        }

        // This still runs when page 0 could not be loaded. In that case no preview is written, yet
        // the layout still receives previewPath.
        document.saveAsCopy(layout.context, outputPath, PdfDocumentSaveFlags.NO_INCREMENTAL)
        sourceDocument.close()
        // The path is released only after the source document is closed, and the file is deleted
        // after that.
        FileHelper.releaseFilePath(tempFilePath)
        val file = File(tempFilePath)
        if(file.exists()) {
            file.delete()
        }
        layout.finishRenderingTask(previewPath, outputPath)
    }

    override fun onError(code: PdfProcessingHost.PdfErrorCode) {
        // The preview and the copy were never written; only the working copy is left to remove.
        sourceDocument.close()
        FileHelper.releaseFilePath(tempFilePath)
        File(tempFilePath).delete()
    }

}
