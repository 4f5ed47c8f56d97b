/*
 * Given an attachment key, deletes that attachment's cached file in this document's folder under
 * the user cache's Documents directory. It then resets the layout to show all pages, reports the
 * key as the selection, reloads the pages and signals the page list change.
 */
package com.belvirix.flexcilnote.pdfNavigation

import app.drawing.model.StoragePaths
import app.document.core.DocumentManager
import app.braronor.callbacks.AnnotationFilter
import java.io.File

class DeleteDocumentFileLambda(
    private val pagesLayout: PDFPagesNavigationLayout,
    private val documentKey: String
) : (String) -> Unit {
    override fun invoke(imagePdfAttachmentKey: String) {
        // <base>/Documents/<documentKey>/<attachmentKey><extension>
        val filePath = String.format("%s/%s", String.format("%s/%s", String.format("%s/%s", StoragePaths.userCachePath, "Documents"), documentKey), imagePdfAttachmentKey + DocumentManager.fileExtension)
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }

        val list = mutableListOf(imagePdfAttachmentKey)
        // Resetting to All before the reload keeps the grid from hiding pages under an earlier
        // annotation filter.
        pagesLayout.filterMode = AnnotationFilter.All

        pagesLayout.pageActionListener?.onPagesSelected(list)
        pagesLayout.reloadPages()
        pagesLayout.onPageListChanged()
    }
}
