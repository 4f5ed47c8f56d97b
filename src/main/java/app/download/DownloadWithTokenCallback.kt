/*
 * Hands each access token it receives to the download manager's enqueueDownloads, with 1 and
 * false.
 */
package app.download

internal class DownloadWithTokenCallback(
    val downloadManager: GDriveDownloadManager
) : (String) -> Unit {
    override fun invoke(accessToken: String) {
        this.downloadManager.enqueueDownloads(accessToken, 1, false)
    }
}
