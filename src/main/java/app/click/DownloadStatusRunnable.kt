/*
 * Runnable serving two unrelated jobs chosen by kind, with target and info passed untyped and cast
 * at run time. Kind 0 writes a DownloadState into the course list adapter. Any other kind formats
 * a copy-progress message and hands it to the PDF pages layout's action listener. Pairing a kind
 * with the wrong objects throws ClassCastException.
 */
package app.click

import app.dmc.MyCourseListResponse
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

/** 下载信息更新 / 页面复制进度标题更新（二合一） */
class DownloadStatusRunnable(
    private val position: Int,
    private val groupId: Int,
    private val kind: Int,
    private val target: Any,
    private val info: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val layout = target as DMCCourseListLayout
                val downloadInfo = info as MyCourseListResponse.Category.Course.DownloadState
                layout.courseListItemAdapter.updateDownloadInfo(position, groupId, downloadInfo)
            }
            else -> {
                val copyingProcessTitleFmt = target as String
                val layout = info as PDFPagesNavigationLayout
                val formatArgs = arrayOfNulls<Any>(2)
                formatArgs[0] = position
                // The second value is shown one-based, e.g. position 3 and groupId 4 fill the
                // format with 3 and 5.
                formatArgs[1] = groupId + 1
                val message = String.format(copyingProcessTitleFmt, *formatArgs)
                layout.pageActionListener?.showMessage(message)
            }
        }
    }
}
