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
    private val pageStore: DocumentStore?,
    private val fileItemKey: String,
    private val pageKeys: ArrayList<String>
) : Runnable {

    override fun run() {
        // Pages are resolved under the "Documents" folder of the storage root.
        val basePath = FileStorage.BitmapDecoder.joinPath(FileStorage.BitmapDecoder.rootPath(), "Documents")
        // Startup state is initialized before the settings flag is read and before pages are
        // loaded.
        AppStartupHelper.ensureInitialized()
        // The load flag is the inverse of AppSettings.isEnabled().
        val flag = !AppSettings.isEnabled()
        val callback = PdfProcessCallback(fileItem, listener, activity, pageStore, basePath, pageKeys)
        DocumentManager.loadPages(fileItemKey, pageKeys, flag, callback)
    }
}
