/*
 * Holds a failed download's details and logs them; its nested callback re-enqueues downloads with
 * a fresh token.
 */
package app.download

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error

class OnErrorActionCoroutine(
    val status: Error,
    val error: Throwable?,
    val downloadManager: GDriveDownloadManager,
    val errorMessage: String,
    val requestId: Int,
    val download: Download
) {

    class RetryWithTokenCallback(
        val downloadManager: GDriveDownloadManager
    ) : (String) -> Unit {
        override fun invoke(accessToken: String) {
            // The counter is raised before the check, so the compared value already includes this
            // retry; nothing here resets it.
            downloadManager.groupId = downloadManager.groupId + 1
            downloadManager.log("Retry - " + downloadManager.groupId)
            // After three retries, fall back to one download at a time.
            if (downloadManager.groupId >= 3) {
                GDriveDownloadManager.fetch.setDownloadConcurrentLimit(1)
                downloadManager.enqueueDownloads(accessToken, 1, true)
            } else {
                GDriveDownloadManager.fetch.setDownloadConcurrentLimit(3)
                downloadManager.enqueueDownloads(accessToken, 3, true)
            }
        }
    }

    fun invokeSuspend() {
        // The log line is the status name, then "+", then the error's cause, or else its message,
        // or else the literal "ca".
        val message = status.name + "+" + (error?.cause ?: error?.message ?: "ca")
        downloadManager.log(message)
    }
}
