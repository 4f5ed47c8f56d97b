package androidx.fragment.app

import app.braronor.callbacks.FilesContainerRunnable
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

/**
 * Runnable posted to the UI thread; [kind] picks the action and fixes the types of [a], [b] and
 * [c]: 4 duplicates a document of the file navigator beside the original (document key, its file
 * item, navigator) and then ends the navigator's progress.
 */
class UiThreadTask(val kind: Int, val a: Any?, val b: Any?, val c: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // An annotation page cache rendered off the main thread (save.ErrorHandler) takes the
            // page's place on the view; with the page gone, it is released.
            6 -> {
                val handler = a as save.ErrorHandler
                val task = b as save.ErrorHandler.AnnotationRenderTask
                val cache = c as screen.ScreenCache
                val page = handler.pdfView.getPageModel(task.pageIndex)
                if (page != null) {
                    page.screenCache?.release()
                    page.screenCache = cache
                    handler.pdfView.invalidate()
                } else {
                    cache.release()
                }
            }
            4 -> {
                val fileItem = b as FileItem
                val container = c as PDFFilesNavigationContainerMain
                DocumentManager.duplicateFileItem(a as String, fileItem.getParentReference()?.get()?.getKey())
                container.post(FilesContainerRunnable(container, 1))
            }
        }
    }
}
