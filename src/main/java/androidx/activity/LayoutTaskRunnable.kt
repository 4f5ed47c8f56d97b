/*
 * Runs one small task, chosen by an integer kind, against a single target object, so one Runnable
 * class can be posted to views and handlers for many unrelated purposes. Each branch casts the
 * target to the type it needs and performs one step. Branches 10 and 17 post a fresh instance with
 * the same kind and target to repeat themselves, forming a timed loop that ends once its condition
 * no longer holds. Branch 11 drains a downloader's pending map by polling the system
 * DownloadManager and reports failure, completion or progress to the downloader's listener. The
 * remaining branches change visibility, alpha, selection, scroll or dismissal on layouts, or show
 * a toast.
 */
package androidx.activity

import android.app.DownloadManager
import android.opengl.GLES20
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavAddItemMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.ui.ballonpopup.template.TemplateSizeSelectorLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.movablepopup.MovableContentPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentContainer

import app.elvetia.EduElveTiaDownloadFragment
import app.control.ViewMetrics
import app.documents.DocumentsFragment
import app.downloadmanager.DownloadResponse
import app.downloadmanager.DownloadStatus
import app.downloadmanager.SystemDownloader
import playback.PlaybackErrorInfo
import app.player.AudioController
import app.player.PlaybackState
import app.trash.TrashAdapter
import app.callbacks2.ViewType

import java.io.File

/**
 * Runnable that runs one of several small tasks on [target], chosen by [kind].
 */
class LayoutTaskRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : Runnable {

    /**
     * kind selects the task and target must be the object of the type that branch casts to; a wrong
     * pairing fails with ClassCastException, and any kind above 28 treats target as a nullable
     * ContainerListener.
     */
    override fun run() {
        when (kind) {
            2 -> {
                val bar = target as ContentLoadingProgressBar
                System.currentTimeMillis()
                bar.visibility = View.VISIBLE
            }
            9 -> {
                // The function runs on whatever thread executes this Runnable.
                @Suppress("UNCHECKED_CAST")
                (target as (() -> Unit)).invoke()
            }
            10 -> {
                val layout = target as BelvirixEduEmailVerifyLayout
                // A null start means no cooldown is active, so control skips straight to
                // re-enabling the resend button.
                val started = layout.cooldownStart
                if (started != null) {
                    // Example: started at 10000, now 13500 and cooldown 60000 give an elapsed time
                    // of 3500, so 56500 is formatted and the check repeats one second later.
                    val elapsed = System.currentTimeMillis() - started
                    val cooldown = layout.cooldownMillis
                    if (elapsed < cooldown) {
                        layout.cooldownText?.text = layout.formatCooldown(cooldown - elapsed)
                        // Each pass posts a new runnable one second later until the elapsed time
                        // reaches the cooldown.
                        layout.postDelayed(LayoutTaskRunnable(10, layout), 1000L)
                        return
                    }
                }
                // If the id is missing or the view is not a TextView, the safe cast yields null
                // and enabling is skipped.
                val getCodeButton = layout.findViewById<View>(R.id.id_resend_code_btn) as? TextView
                getCodeButton?.isEnabled = true
                layout.cooldownText?.visibility = View.GONE
                // Clearing the start means a later run goes straight to the enabled state.
                layout.cooldownStart = null
            }
            11 -> {
                val downloader = target as SystemDownloader
                // The flag stays true while this loop drains the map. It is reset only after the
                // map is empty.
                downloader.scheduled = true
                // The loop blocks the thread that runs it, including the 100 ms sleeps, so it
                // belongs on a background thread.
                while (downloader.pendingDownloads.size > 0) {
                    // The first entry is handled each time. The loop moves on to another entry
                    // only after takeNext is called, and it ends only when the map is empty.
                    val next = downloader.pendingDownloads.entries.first()
                    val query = DownloadManager.Query()
                    // The map value is the system download id. A value that is not a Long fails
                    // here with ClassCastException.
                    query.setFilterById(next.value as Long)
                    val response = downloader.downloadManager.query(query)
                    var running = false
                    try {
                        // An empty cursor means the system no longer knows this download, so it is
                        // dequeued without reading any column.
                        if (!response.moveToFirst()) {
                            downloader.takeNext()
                            continue
                        }
                        // The status decides whether the entry is reported and dequeued or polled
                        // again.
                        when (response.getInt(response.getColumnIndex("status"))) {
                            DownloadManager.STATUS_FAILED -> {
                                // For HTTP failures this column holds the HTTP status, which is
                                // why 403 is matched alongside the DownloadManager error
                                // constants.
                                val code = response.getInt(response.getColumnIndex("reason"))
                                downloader.listener?.onFailed(DownloadResponse(
                                    groupId = next.key.groupId,
                                    url = next.key.downloadUrl,
                                    file = next.key.destinationUrl,
                                    extras = next.key.extras,
                                    downloadStatus = DownloadStatus.FAILED,
                                    errorMessage = when (code) {
                                        // The reason code is appended to the chosen prefix. For
                                        // example, insufficient space (1006) yields
                                        // "ERROR_INSUFFICIENT_SPACE with error code -> 1006".
                                        DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME with error code -> "
                                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND with error code -> "
                                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS with error code -> "
                                        DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR with error code -> "
                                        DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR with error code -> "
                                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE with error code -> "
                                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS with error code -> "
                                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE with error code -> "
                                        DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN with error code -> "
                                        403 -> "FORBIDDEN_ERROR with error code -> "
                                        else -> "ERROR_CAUSE_DOWNLOAD_MANAGER --  with error code -> "
                                    } + code))
                                // The listener is told of the failure first. Then any file left at
                                // the destination is removed.
                                try {
                                    val file = File(next.key.destinationUrl)
                                    if (file.exists()) file.delete()
                                } catch (error: Exception) {
                                    // removing the partial file is best effort
                                }
                            }
                            // Success is reported without progress, and the entry is dequeued
                            // after the cursor closes.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                downloader.listener?.onCompleted(DownloadResponse(
                                    groupId = next.key.groupId,
                                    url = next.key.downloadUrl,
                                    file = next.key.destinationUrl,
                                    extras = next.key.extras,
                                    downloadStatus = DownloadStatus.COMPLETED))
                            }
                            else -> {
                                // still running: report progress and poll the same entry again; a
                                // size of zero or -1 (not known yet) reports 0
                                val total = response.getLong(response.getColumnIndex("total_size"))
                                // Multiplying in Long keeps the product from overflowing. Example:
                                // 500000 of 2000000 bytes gives 50000000 / 2000000 = 25 percent.
                                val progress = if (total > 0L) response.getInt(response.getColumnIndex("bytes_so_far")).toLong() * 100L /
                                        total else 0L
                                downloader.listener?.onProgress(DownloadResponse(
                                    groupId = next.key.groupId,
                                    url = next.key.downloadUrl,
                                    file = next.key.destinationUrl,
                                    extras = next.key.extras,
                                    progress = progress.toInt(),
                                    downloadStatus = DownloadStatus.DOWNLOADING))
                                // Marking the entry as running keeps it at the head of the map for
                                // the next poll.
                                running = true
                            }
                        }
                    } finally {
                        // The finally block closes the cursor on every path, including the
                        // continue taken for an empty cursor.
                        response.close()
                    }
                    // The cursor is closed before the 100 ms sleep, which bounds how often the same
                    // entry is queried.
                    if (running) {
                        Thread.sleep(100)
                        continue
                    }
                    // Failed and successful entries are removed here, so the loop can advance.
                    downloader.takeNext()
                }
                downloader.scheduled = false
            }
            12 -> {
                // The toast uses the fragment's current context.
                Toast.makeText(
                    (target as DocumentsFragment).context,
                    R.string.caustion_msg_copyright_cannot_feature_edit_action,
                    Toast.LENGTH_SHORT).show()
            }
            // The background is hidden only if it exists.
            13 -> (target as EduElveTiaDownloadFragment).dimmedBg?.visibility = View.GONE
            // nothing to run beyond the type check
            14 -> target as TrashAdapter
            15 -> {
                val layout = target as PDFFilesNavigationContainerMain
                val pdfPagesNavigationLayout = layout.pagesNavigationLayout
                if (pdfPagesNavigationLayout != null) {
                    // The page selection is cleared only when the pages layout exists. Processing
                    // is switched on in either case.
                    pdfPagesNavigationLayout.clearSelection()
                }
                layout.setProcessingActive(true)
            }
            16 -> {
                val layout = target as PDFFilesNavigationLayout
                // Selected keys are cleared before edit mode is turned off.
                layout.adapter?.selectedKeys?.clear()
                layout.setEditMode(false)
            }
            17 -> {
                val audioController = target as AudioController
                try {
                    // The loop continues only while the state is PLAYING. Any other state logs a
                    // warning and posts nothing, which ends the polling.
                    if (audioController.state == PlaybackState.PLAYING) {
                        // never report a position earlier than the last one reported
                        val pos = audioController.player.currentPosition.toLong().let { current ->
                            if (current < audioController.seekOffset) {
                                // Example: with a stored offset of 5000, a reading of 4980 reports
                                // 5000, while a reading of 5042 stores and reports 5042.
                                audioController.seekOffset
                            } else {
                                audioController.seekOffset = current
                                current
                            }
                        }
                        audioController.listeners.forEach { it.onProgress(pos) }
                        // Reposting every 42 ms sends about 24 progress updates per second to the
                        // listeners.
                        audioController.handler.postDelayed(LayoutTaskRunnable(17, audioController), 42)
                    } else {
                        Log.w("AudioBookmark", "not Playing in playback schedule")
                    }
                } catch (error: IllegalStateException) {
                    // An IllegalStateException from the player ends the loop, because nothing is
                    // reposted. Listeners receive a PlaybackErrorInfo instead.
                    Log.w("AudioBookmark", "Try Catch playback")
                    error.printStackTrace()
                    val info = PlaybackErrorInfo()
                    audioController.listeners.forEach { it.onInfoUpdate(info) }
                }
            }
            // An alpha of 1 makes the layout fully opaque.
            18 -> (target as DefaultProcessingProgressLayout).alpha = 1f
            19 -> {
                val layout = target as GridListRecyclerView
                layout.refreshItems()
            }
            20 -> {
                val layout = target as NavAddItemMenuBallonPopupLayout
                (layout.parent as? BallonContentLayout)?.dispatchDismiss(null)
            }
            21 -> {
                val layout = target as StickerNormalLayout
                // The adapter switches to grid view, and the recent tab is deselected.
                layout.normalItemAdapter?.viewType = ViewType.VIEWTYPE_GRID
                layout.recentItemView?.isSelected = false
                if (ViewMetrics.isCompactLayout()) {
                    // On a compact layout, half the layout width is passed, so a width of 800
                    // gives 400. Otherwise a fixed 288 is used.
                    layout.stickersResultRecycler?.updateSpanCount(layout.width / 2, true)
                } else {
                    layout.stickersResultRecycler?.updateSpanCount(288, true)
                }
            }
            // This is the same parent dismiss as kind 20, applied to the template size selector.
            22 -> ((target as TemplateSizeSelectorLayout).parent as? BallonContentLayout)?.dispatchDismiss(null)
            23 -> {
                val layout = target as PentoolbarManagementLayout
                // This run only sets the flag. Acting on it is left to the layout.
                layout.hasPendingUpdate = true
            }
            24 -> {
                val layout = target as WritingViewSettingsLayout
                // The layout scrolls by the saved offset, which is then zeroed so a second run
                // does not scroll again.
                layout.scrollBy(0, layout.savedScrollY)
                layout.savedScrollY = 0
            }
            25 -> (target as ModalPopupContainerLayout).visibility = View.GONE
            26 -> {
                val layout = target as MovableContentPopupContainerLayout
                layout.visibility = View.GONE
            }
            27 -> (target as SettingLayout).dimmedBackground?.visibility = View.GONE
            // The toast uses the account layout's context.
            28 ->  Toast.makeText((target as SettingMyAccountLayout).context,
                R.string.msg_check_internet, Toast.LENGTH_SHORT).show()
            else -> (target as SlideUpContentContainer.ContainerListener?)?.onConfirm()
        }
    }
}
