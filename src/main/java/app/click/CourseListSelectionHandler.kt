/*
 * Handles taps on the course list. In category view a tap opens that category's courses; in course
 * view it queues every valid PDF of the tapped course as one download group keyed by the course
 * id. Selection, category index and download state all live on the layout and are shared with the
 * other handlers. The request extras and the encrypted passwords stored here are read back by the
 * download listener when each file completes.
 */
package app.click

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import app.auth.AuthTimeStore
import app.dmc.MyCourseListResponse
import app.draroria.DownloadGroup
import app.draroria.FetchManager
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.edu.R
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.MutableExtras
import java.io.File
import java.io.IOException

/** 列表项选择、下载队列管理 */
class CourseListSelectionHandler(
    private val layout: DMCCourseListLayout
) : SelectionState {

    override fun isItemSelected(position: Int): Boolean = layout.selectedIndices.contains(position)

    override fun selectItem(position: Int) {
        // Drops any queued or running work for this position from both the download manager and
        // the fetch instance, then posts a reset of the row's status to the UI thread.
        layout.downloadManager?.let { dm ->
            dm.removeGroup(position)
            FetchManager.fetch.deleteGroup(position)
        }
        layout.post(ViewActionRunnable(position, 0, layout))
    }

    override fun deselectItem(position: Int) {
        // Toggles membership, so a second call restores the earlier state; afterwards the toolbar
        // and only this row are redrawn.
        val selected = layout.selectedIndices.contains(position)
        val sel = layout.selectedIndices
        if (selected) sel.remove(position) else sel.add(position)
        layout.updateSelectionModeUi()
        layout.courseListItemAdapter.notifyItemChanged(position)
    }

    override fun isAllSelected(): Boolean = layout.selectionMode

    /**
     * mode is a row index: a category index in category view, otherwise a course index within the
     * selected category.
     */
    override fun setMode(mode: Int, currentListViewType: ListMode) {
        if (currentListViewType != ListMode.CATEGORY) {
            val cm = layout.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            // Having no active network, or a network with none of the Wi-Fi, cellular or Ethernet
            // transports, counts as offline and stops with a toast.
            val niCheckNetwork = if (activeNetwork == null) null else cm.getNetworkCapabilities(activeNetwork)
            val hasNetwork = niCheckNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                niCheckNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                niCheckNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true

            if (!hasNetwork) {
                Toast.makeText(layout.context, layout.context.getString(R.string.err_failed_connect_network), Toast.LENGTH_SHORT).show()
                return
            }

            val baseDestFolderKey = layout.folderSelectButtonLayout?.curSelectedFolderFileItemKey
            val courses = (layout.courseListItemAdapter.items[layout.selectedCategoryIndex] as MyCourseListResponse.Category).courses
            // The course id doubles as the download group id, which the duplicate check below and
            // later callbacks rely on.
            val classId = courses[mode].courseId
            val downloadManager = layout.downloadManager!!

            if (downloadManager.hasGroup(classId)) {
                Toast.makeText(layout.context, layout.context.getString(R.string.dmc_downloading), Toast.LENGTH_SHORT).show()
                return
            }

            val pdfFiles = courses[mode].pdfFiles
            if (pdfFiles.isNotEmpty()) {
                val downloads = ArrayList<Request>()
                // Files missing a url or name, not ending in .pdf, or whose name resolves outside
                // the destination (e.g. "../x.pdf") are skipped silently. The group can therefore
                // hold fewer requests than files, even none.
                for (j in pdfFiles.indices) {
                    val file = pdfFiles[j]
                    val pdfUrl = file.url
                    val pdfName = file.name
                    val pdfPassword = file.password.orEmpty()

                    if (pdfUrl != null && pdfName != null) {
                        val baseFilePath = AuthTimeStore.resolveAttachmentDir(baseDestFolderKey)
                        val pdfFilePath = String.format("%s/%s", baseFilePath, pdfName)
                        if (pdfName.endsWith(".pdf") && isWithinDir(baseFilePath.toString(), pdfFilePath)) {
                            val extras = MutableExtras()
                            // E.g. three files carry indices 0, 1 and 2, each with
                            // EXTRA_LAST_INDEX 2.
                            extras.putInt("EXTRA_CURRENT_INDEX", j)
                            extras.putInt("EXTRA_LAST_INDEX", pdfFiles.lastIndex)
                            extras.putString("EXTRA_PDF_NAME", pdfName)
                            try {
                                // Passwords are kept encrypted under the file name until the
                                // import decrypts them. If encryption throws, nothing new is
                                // stored, and the import then finds the old entry or an empty
                                // password. Same-named files in different courses share one slot.
                                val encPassword = if (pdfPassword.isNotEmpty()) layout.dnKeystore.encrypt(pdfPassword) else ""
                                layout.pdfKeyMap[pdfName] = encPassword
                            } catch (e: Exception) {
                            }
                            extras.putInt("EXTRA_CATEGORY_POSITION", layout.selectedCategoryIndex)
                            val request = Request(pdfUrl, pdfFilePath)
                            request.setGroupId(classId)
                            request.setExtras(extras)
                            downloads.add(request)
                        }
                    }
                }

                layout.courseListItemAdapter.updateDownloadInfo(
                    layout.selectedCategoryIndex,
                    classId,
                    MyCourseListResponse.Category.Course.DownloadState().apply {
                        status = MyCourseListResponse.Category.Course.DownloadStatus.QUEUED
                    }
                )

                layout.downloadManager?.run {
                    val downloadGroup = DownloadGroup()
                    downloadGroup.groupId = classId
                    downloadGroup.downloads = downloads
                    val groups = arrayListOf(downloadGroup)
                    // The group list is changed only under the manager's lock; startNextGroup then
                    // works through the queue.
                    synchronized(lock) { this.groups.addAll(groups) }
                    startNextGroup()
                }
            } else {
                Toast.makeText(layout.context, layout.context.getString(R.string.dmc_download_class_not_identified), Toast.LENGTH_SHORT).show()
            }
        } else {
            // In category view the tap only switches the list to that category's courses; no
            // download starts.
            layout.selectedCategoryIndex = mode
            layout.updateToolbarForListType(ListMode.COURSE)
            layout.courseListItemAdapter.displayMode = ListMode.COURSE
            layout.courseListItemAdapter.notifyDataSetChanged()
        }
    }

    override fun getSelectedCount(): Int = layout.selectedCategoryIndex

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The base itself is rejected, an empty base is treated as "/", and an IOException counts as
     * outside.
     */
    private fun isWithinDir(baseDir: String, filePath: String): Boolean {
        return try {
            val base = File(baseDir.ifEmpty { "/" }).canonicalFile
            val target = File(filePath).canonicalFile
            target != base && target.toPath().startsWith(base.toPath())
        } catch (e: IOException) {
            false
        }
    }
}
