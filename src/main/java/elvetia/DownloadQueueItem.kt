package elvetia

import app.downloadmanager.DownloadRequest

/**
 * One queued download group: [id] is the content's idHash, [downloads] its file requests, handed
 * to the downloader together once the group reaches the head of the queue.
 */
class DownloadQueueItem(val id: Int, val downloads: List<DownloadRequest>) {
    /** Set when the group has been handed to the downloader, so it is not enqueued twice. */
    var started: Boolean = false
}
