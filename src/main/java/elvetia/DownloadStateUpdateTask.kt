/*
 * Carries one content id and its new SyncState as a Runnable that, when run, passes them to the
 * layout's adapter through updateDownloadInfo. Mode 0 and every other mode value make the same
 * call.
 */
package elvetia

class DownloadStateUpdateTask(
    val layout: com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout,
    val contentId: String,
    val downloadInfo: response.SyncState,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                layout.downloadListItemAdapter.updateDownloadInfo(
                    contentId,
                    downloadInfo
                )
            }

            else -> {
                layout.downloadListItemAdapter.updateDownloadInfo(
                    contentId,
                    downloadInfo
                )
            }
        }
    }
}
