package elvetia

import app.downloadmanager.DownloadResponse

/**
 * Download events of the ElveTia queue, told by DownloadListManager (and by the download coroutine
 * for failures before queueing); the list layout mirrors them into its rows.
 */
interface DownloadListListener {
    fun onDownloadFailed(download: DownloadResponse)
    fun onDownloadCompleted(download: DownloadResponse)

    /** The downloaded file was imported as a template, planner or sticker pack. */
    fun onContentImported(download: DownloadResponse)
    fun onDownloadCancelled(download: DownloadResponse)
    fun onDownloadProgress(download: DownloadResponse, order: Int)
}
