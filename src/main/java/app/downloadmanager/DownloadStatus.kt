package app.downloadmanager

/** Where a download stands, as a [DownloadResponse] reports it. */
enum class DownloadStatus {
    NONE,
    ADDED,
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    DELETED
}
