/*
 * Runnable posted to the course list once a download group finishes. It turns the fetch library's
 * final status into the course's own download status and writes that into the list adapter.
 */
package app.click

import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

/** 下载完成后更新状态 */
class CompletedStatusRunnable(
    private val download: Download,
    private val layout: DMCCourseListLayout,
    private val position: Int,
    private val groupId: Int
) : Runnable {
    override fun run() {
        // Only COMPLETED marks the course completed; any other final status resets it to NONE.
        val status = if (download.status == Status.COMPLETED)
            MyCourseListResponse.Category.Course.DownloadStatus.COMPLETED
        else
            MyCourseListResponse.Category.Course.DownloadStatus.NONE
        layout.courseListItemAdapter.updateDownloadStatus(position, groupId, status)
    }
}
