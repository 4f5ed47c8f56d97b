/*
 * Turns fetch callbacks for course downloads into adapter updates posted to the layout's UI
 * thread, and imports each finished file as a document. On each file's completion it decrypts the
 * password the selection handler stored under that file's name and imports the PDF into the chosen
 * folder. When a whole group completes, the course is marked and a background coroutine is
 * launched. Queuing, progress, deletion and errors each post a small runnable carrying a fresh
 * DownloadState or status.
 */
package app.click

import app.auth.NullSafeProgressCallback
import app.dmc.MyCourseListResponse
import app.draroria.FetchCallback
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.tonyodev.fetch2.Download
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 下载事件监听（处理密码解密与文档导入） */
class DownloadEventListener(
    private val layout: DMCCourseListLayout
) : FetchCallback {
    override fun onQueued(download: Download) {
        // 不需要处理
    }

    override fun onDownloadCompleted(download: Download) {
        // The name comes from the request extras, so it matches the pdfKeyMap key. A missing entry
        // or failed decryption yields an empty password, and the PDF is then imported without one.
        val pdfName = download.extras.getString("EXTRA_PDF_NAME", "")
        val encPassword = layout.pdfKeyMap.getOrDefault(pdfName, "")
        val password = try {
            if (!encPassword.isNullOrEmpty()) layout.dnKeystore.decrypt(encPassword) else ""
        } catch (e: Exception) { "" }
        val key = layout.folderSelectButtonLayout?.curSelectedFolderFileItemKey
        val filePath = download.file
        // The document title is the file name without its folder or last extension, e.g.
        // "/a/b/Lesson 1.pdf" gives "Lesson 1".
        val fileName = filePath.substringAfterLast("/").substringBeforeLast(".")
        val callback = NullSafeProgressCallback(layout.viewStateListener)
        DocumentManager.importDocument(filePath, password, DocumentKind.type_pdf, fileName, key, null, null, callback)
    }

    override fun onAdded(position: Int, groupId: Int, download: Download) {
        val downloadInfo = MyCourseListResponse.Category.Course.DownloadState()
        // The download id is stored in the downloadedBytes field.
        downloadInfo.downloadedBytes = download.id
        downloadInfo.status = MyCourseListResponse.Category.Course.DownloadStatus.QUEUED
        layout.post(QueuedInfoRunnable(layout, position, groupId, downloadInfo))
    }

    override fun onGroupDeleted(position: Int, groupId: Int) {
        layout.post(StatusResetRunnable(layout, position, groupId))
    }

    override fun onGroupCompleted(position: Int, groupId: Int, download: Download) {
        layout.post(CompletedStatusRunnable(download, layout, position, groupId))
        // A new IO scope is created for each completed group, so the coroutine runs off the main
        // thread while the status change goes through the UI post above.
        val coroutineContext = CoroutineScope(Dispatchers.IO)
        coroutineContext.launch(block = DownloadCompleteCoroutine(layout, download))
    }

    override fun onProgress(position: Int, groupId: Int, download: Download, downloadedBytes: Int) {
        val downloadInfo = MyCourseListResponse.Category.Course.DownloadState()
        downloadInfo.downloadedBytes = download.id
        downloadInfo.status = MyCourseListResponse.Category.Course.DownloadStatus.DOWNLOADING
        downloadInfo.totalBytes = downloadedBytes
        layout.post(DownloadStatusRunnable(position, groupId, 0, layout, downloadInfo))
    }

    /**
     * showError decides whether the row resets to NONE; the toast depends only on errorMsg being
     * non-null.
     */
    override fun onError(position: Int, groupId: Int, download: Download, showError: Boolean, errorMsg: String?) {
        layout.post(DownloadFailureToast(errorMsg, layout, showError, position, groupId))
    }
}
