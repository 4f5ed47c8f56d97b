package app.mainui

import app.annotation.AppStartupHelper
import app.annotation.DocumentStore
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.PdfProcessCallback
import geometry.FileStorage

class PageReloadRunnable(
    private val fileItem: FileItem,
    private val listener: MainActivity.PageSelectListener,
    private val activity: MainActivity,
    private val pageStore: DocumentStore,
    private val fileItemKey: String,
    private val pageKeys: ArrayList<String>
) : Runnable {

    override fun run() {
        // The export is written into the "Documents" folder of the share directory, which each
        // export run empties once before its first document (a batch leaves all its files there).
        val basePath = FileStorage.BitmapDecoder.joinPath(FileStorage.BitmapDecoder.getShareDirectory(), "Documents")
        java.io.File(basePath).mkdirs()
        // Fonts cached by an earlier export are dropped before the pages are written.
        AppStartupHelper.clearFontCache()
        // The flatten flag is the inverse of the export-option setting.
        val flag = !AppSettings.extraSettings.isExportOptionEnabled()
        val callback = PdfProcessCallback(fileItem, listener, activity, pageStore, basePath, pageKeys)
        DocumentManager.exportSelectedPages(fileItemKey, pageKeys, flag, callback)
    }
}
