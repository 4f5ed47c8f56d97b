package app.downloadmanager

/**
 * Events of one download of [SystemDownloader]; each carries the download's [DownloadResponse].
 * Adding and deleting are only announced, so listeners may leave them out.
 */
interface DownloadListener {
    fun onAdded(downloadResponse: DownloadResponse) {}
    fun onStarted(downloadResponse: DownloadResponse)
    fun onProgress(downloadResponse: DownloadResponse)
    fun onCompleted(downloadResponse: DownloadResponse)
    fun onFailed(downloadResponse: DownloadResponse)
    fun onCancelled(downloadResponse: DownloadResponse)
    fun onDeleted(downloadResponse: DownloadResponse) {}
}
