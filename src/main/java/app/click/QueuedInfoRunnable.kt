/*
 * Runnable posted when fetch reports a download added; on the UI thread it writes the prepared
 * queued DownloadState into the course list adapter.
 */
package app.click

import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout

/** 下载入队后更新下载信息 */
class QueuedInfoRunnable(
    private val layout: DMCCourseListLayout,
    private val position: Int,
    private val groupId: Int,
    private val downloadInfo: MyCourseListResponse.Category.Course.DownloadState
) : Runnable {
    override fun run() {
        layout.courseListItemAdapter.updateDownloadInfo(position, groupId, downloadInfo)
    }
}
