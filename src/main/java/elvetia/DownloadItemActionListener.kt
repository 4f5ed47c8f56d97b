package elvetia

import response.EduDigitalContentsItem

/** What the ElveTia list adapter asks of its host for one row: start, progress, queued state. */
interface DownloadItemActionListener {
    fun startDownload(elveTia: EduDigitalContentsItem?)

    /** True while the item's download is held by the queue, so the row shows progress. */
    fun matchesFilter(contentItem: EduDigitalContentsItem): Boolean

    /** False when the row at [index] must be rebound to show its progress. */
    fun updateProgressView(index: Int): Boolean
}
