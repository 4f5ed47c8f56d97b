/*
 * Runnable that exports one page of a document. It creates the documents directory and clears the
 * font cache, then asks the document manager to export just that page key, with results going to
 * an ExportCallback.
 */
package app.share

import app.annotation.AppStartupHelper
import geometry.FileStorage.BitmapDecoder
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.activities.WritingViewActivity

class PageSaveTask(private val fileItem: FileItem, private val cancelListener: PdfCancelClickListener, private val activity: WritingViewActivity, private val fileItemKey: String, private val pageKey: String, private val keepLocal: Boolean) : Runnable {
    override fun run() {
        val documentsDir = BitmapDecoder.createDocumentsDir()
        AppStartupHelper.clearFontCache()
        val arrayList = arrayListOf(pageKey)
        // The flag passed is the inverse of the export option setting.
        val exportOption = !AppSettings.extraSettings.isExportOptionEnabled()
        val callback = ExportCallback(fileItem, cancelListener, activity, pageKey, documentsDir, keepLocal)
        DocumentManager.exportSelectedPages(fileItemKey, arrayList, exportOption, callback)
    }
}
