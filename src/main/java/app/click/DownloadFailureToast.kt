/*
 * Runnable posted from the download error callback. It shows a long toast with the error text when
 * there is one and, when refreshAdapter is set, resets the course to NONE. The two steps are
 * independent, so a null message with the flag set still resets the row.
 */
package app.click

import android.widget.Toast
import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.edu.R

/** 下载失败时显示 Toast 并刷新状态 */
class DownloadFailureToast(
    private val errorMessage: String?,
    private val layout: DMCCourseListLayout,
    private val refreshAdapter: Boolean,
    private val categoryPosition: Int,
    private val itemPosition: Int
) : Runnable {
    override fun run() {
        if (errorMessage != null) {
            Toast.makeText(layout.context, layout.context.getString(R.string.dmc_download_failed, errorMessage), Toast.LENGTH_LONG).show()
        }
        if (refreshAdapter) {
            layout.courseListItemAdapter.updateDownloadStatus(
                categoryPosition, itemPosition,
                MyCourseListResponse.Category.Course.DownloadStatus.NONE
            )
        }
    }
}
