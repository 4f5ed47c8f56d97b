/*
 * Queues the download of the first file listed for a digital-content item once the auth session
 * has been refreshed. The item callback checks that the file name keeps the target path inside the
 * temp directory, decrypts the password and builds one DownloadRequest with extras. It then
 * appends a DownloadQueueItem keyed by the item's idHash to the manager's shared queue under its
 * lock and starts the next download. Every failure goes to the listener's onDownloadFailed with
 * status FAILED and that idHash as groupId.
 */
package elvetia

import android.content.Context
import app.download3.TempPaths
import app.downloadmanager.DownloadRequest
import app.downloadmanager.DownloadResponse
import app.downloadmanager.DownloadStatus
import app.education2.EduClient
import app.education2.ErrorForwarder2
import app.education2.ItemInfoAuthCallback
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.DownloadListManager
import com.belvirix.flexcilnote.downloadmanager.MutableExtras
import response.EduDigitalContentsItem
import response.EduDigitalContentsResponse
import java.io.File

fun downloadCoroutine(
    context: Context,
    contentItem: EduDigitalContentsItem,
    downloadManager: DownloadListManager
) {
    val groupId = contentItem.id

    // A null response, a null item list or an empty list reports a failure.
    val itemCallback: (EduDigitalContentsResponse?) -> Unit = callback@{ response ->
        val itemList = response?.items
        if (itemList != null && itemList.isNotEmpty()){
            val item0 = itemList[0]
            val destinationPath = String.format("%s/%s", TempPaths.getTempPath(), item0.name)
            // This shadows the outer groupId, so the request and the failure reports use idHash
            // while the auth callback gets the raw id.
            val groupId = contentItem.idHash()
            val charArray = contentItem.id.toCharArray()
            val contentId = String(charArray)
            val url = item0.downloadUrl
            val destinationPath2 = item0.let {
                java.lang.String.format("%s/%s", TempPaths.getTempPath(), it.name)
            }
            // A name with ".." parts escapes the directory. For example, with temp path /t and
            // name "../x", the target resolves to /x and the download is refused before any
            // request is queued.
            if (!isInsideDir(TempPaths.getTempPath(), destinationPath) ||
                !isInsideDir(TempPaths.getTempPath(), destinationPath2)) {
                downloadManager.listener?.onDownloadFailed(
                    DownloadResponse(
                        url = "",
                        file = "",
                        downloadStatus = DownloadStatus.FAILED,
                        groupId = contentItem.idHash(),
                        errorMessage = "잠시 후 다시 시도해주세요 (invalid file name)",
                        extras = MutableExtras()
                    )
                )
                return@callback
            }
            var pw = item0.pw
            // A missing or empty pw becomes empty. Otherwise it is decrypted, and a null result
            // from the decryptor also falls back to empty.
            if (pw == null || pw.isEmpty()) {
                pw = ""
            } else {
                val pwDecryptor = downloadManager.pwDecryptor
                pw = pwDecryptor.decrypt(pw) ?: ""
            }

            val request1 = DownloadRequest(
                groupId = groupId,
                downloadUrl = url,
                destinationUrl = destinationPath2,

                extras = MutableExtras().apply {
                    putString("contentId", contentId)
                    putString("contentName", item0.contentName)
                    putString("doctype", item0.doctype)
                    putString("encPw",pw)
                    putString("name",item0.name)
                    putBoolean("protect",item0.protect)
                    putString("downloadUrl",item0.downloadUrl)
                    item0.copyright?.let {
                        putString("copyright", it)
                    }
                }
            )

            val requests = arrayListOf(request1)
            val destinationFile = File(destinationPath)
            // Creates the parent directory before queuing, so the download has a directory to
            // write into.
            val isExist = destinationFile.parentFile?.exists()
            if (!isExist!!){
                destinationFile.parentFile?.mkdirs()
            }
            val downloadInfo = DownloadQueueItem(contentItem.idHash(), requests)

            // The queue is shared with DownloadListManager, so items are added only while holding
            // its queueLock. startNextDownload is called after the lock is released.
            synchronized(downloadManager.queueLock) {
                downloadManager.downloadQueue.addAll(arrayListOf(downloadInfo))
            }
            downloadManager.startNextDownload()
        }else {
            downloadManager.listener?.onDownloadFailed(
                DownloadResponse(
                    url = "",
                    file = "",
                    downloadStatus = DownloadStatus.FAILED,
                    groupId = contentItem.idHash(),
                    errorMessage = "잠시 후 다시 시도해주세요 (file is empty)",
                    extras = MutableExtras()
                )
            )
        }
    }

    // Formats the error as message plus code. For example, "timeout" with code 408 gives "timeout
    // (408)".
    val errorCallback: (String, Int) ->Unit = { err, code ->
        downloadManager.listener?.onDownloadFailed(
            DownloadResponse(
                url = "",
                file = "",
                extras = MutableExtras(),
                downloadStatus = DownloadStatus.FAILED,
                groupId = contentItem.idHash(),
                errorMessage = "$err ($code)"
            )
        )
    }

    val authCallback = ItemInfoAuthCallback( context, groupId, itemCallback, errorCallback)

    // Errors from the refresh itself reach errorCallback through ErrorForwarder2. The item list
    // reaches itemCallback through authCallback.
    EduClient.refreshAuthSession(context = context, callback = authCallback, errCallback = ErrorForwarder2(errorCallback))

}

/**
 * Canonical paths resolve ".." and symbolic links. Only strict descendants of baseDir pass, and a
 * path equal to baseDir returns false.
 */
private fun isInsideDir(baseDir: String, path: String): Boolean {
    val base = File(baseDir).canonicalFile.toPath()
    val target = File(path).canonicalFile.toPath()
    return target != base && target.startsWith(base)
}

/** The download of [contentItem] as a coroutine block, for `launch(block = ...)`. */
@Suppress("FunctionName")
fun DownloadCoroutine(
    context: Context,
    contentItem: EduDigitalContentsItem,
    downloadManager: DownloadListManager
): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
    downloadCoroutine(context, contentItem, downloadManager)
}
