/*
 * Runnable posted when a download group is deleted; on the UI thread it sets the course at that
 * position and group back to status NONE.
 */
package app.click

import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout

/** 执行下载状态重置 */
class StatusResetRunnable(
    private val layout: DMCCourseListLayout,
    private val position: Int,
    private val groupId: Int
) : Runnable {
    override fun run() {
        layout.courseListItemAdapter.updateDownloadStatus(
            position, groupId,
            MyCourseListResponse.Category.Course.DownloadStatus.NONE
        )
    }
}
