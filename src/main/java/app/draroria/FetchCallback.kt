package app.draroria

import com.tonyodev.fetch2.Download

/**
 * Download events FetchManager reports for course downloads. position is the category position
 * stored in the download's extras; groupId is the course id.
 */
interface FetchCallback {
    /** A download of the group was added to the queue. */
    fun onAdded(position: Int, groupId: Int, download: Download)

    fun onQueued(download: Download)

    /** Group progress in percent. */
    fun onProgress(position: Int, groupId: Int, download: Download, progress: Int)

    /** The group's last download was deleted (the course download was cancelled). */
    fun onGroupDeleted(position: Int, groupId: Int)

    /** [showError] is true when the failure ends the group; [errorMsg] names the failed file. */
    fun onError(position: Int, groupId: Int, download: Download, showError: Boolean, errorMsg: String?)

    /** One file of the group has finished downloading. */
    fun onDownloadCompleted(download: Download)

    /** The group's last file has finished downloading. */
    fun onGroupCompleted(position: Int, groupId: Int, download: Download)
}
