/*
 * An error callback that writes only the message to the download manager's log and ignores the
 * status.
 */
package app.download

class LogStatusCallback(
    val downloadManager: GDriveDownloadManager
) : (Int, String) -> Unit {
    override fun invoke(
        status: Int,
        message: String
    ) {
        this@LogStatusCallback.downloadManager.log(message)
    }
}
