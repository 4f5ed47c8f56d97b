/*
 * Runs one of many small UI and timing tasks, chosen by taskId, against a target that each branch
 * casts to the type it expects. An id paired with the wrong target throws ClassCastException when
 * the task runs. Tasks include refreshing a menu, releasing a latch, recomputing grid span counts,
 * showing the soft keyboard or a toast, hiding views and calling listener callbacks. Id 14
 * re-posts a new runnable every 20 ms on the recorder's main handler, which drives a progress loop
 * for as long as the recorder keeps a listener and a media recorder.
 */
package androidx.activity

import app.platform.recording.AudioRecorder
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardStep1PagerLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayingSllder
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentLayout
import com.belvirix.flexcilnote.ui.modalpopup.bookmark.BookmarkEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.outline.OutlineEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.pagemove.PageMovingLayout
import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import com.belvirix.flexcilnote.ui.webview.BelvirixWebView
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import app.control.ViewMetrics
import java.util.concurrent.CountDownLatch
import app.documents.BaseDocumentsFragment

class TaskRunnable(
    @JvmField val taskId: Int,
    @JvmField val target: Any?,
) : Runnable {

    /**
     * Ids with no branch, such as 1 to 3, 5 to 7, 13, 15, 29 and above, or any negative id, all
     * fall to the else branch and need an AnnotationSidemenuFragment target.
     */
    override fun run() {
        when (taskId) {
            0 -> (target as ComponentActivity).invalidateMenu()
            4 -> (target as CountDownLatch).countDown()
            // Only the type of the target is checked here.
            8 -> target as DMCCourseListLayout
            9 -> {
                val wizardLayout = target as BelvirixEduWizardStep1PagerLayout
                val listener = wizardLayout.actionListener
                // With no action listener set, this task has no effect.
                listener?.onKeyboardHide()
            }
            10 -> {
                val fragment = target as BaseDocumentsFragment
                val recyclerView = fragment.recyclerView
                if (recyclerView != null) {
                    // The span count is recomputed from the recycler's current width before the
                    // view is made visible, so it is shown with the new column count.
                    recyclerView.updateSpanCount(recyclerView.width, false)
                    fragment.recyclerView!!.visibility = View.VISIBLE
                }
            }
            11 -> {
                val container = target as PDFFilesNavigationContainerMain
                container.setProcessingActive(true)
            }
            12 -> {
                val layout = target as PDFFilesNavigationLayout
                val itemKey = layout.curHoverFileItemKey
                if (itemKey != null) {
                    // The hovered key is copied into a new String before it is handed to the
                    // listener.
                    val key = String(itemKey.toCharArray())
                    layout.actionListener?.onDocumentOpened2(key)
                }
                // Both fields are cleared whether or not a key was present, so a later run with no
                // new hover opens nothing.
                layout.curHoverFileItemKey = null
                layout.fileItemSelectActionRunnableForDelay = null
            }
            14 -> {
                val recorder = target as AudioRecorder
                // The loop continues only while both the listener and the media recorder exist;
                // once either is null, nothing is re-posted and the loop ends.
                if (recorder.listener != null && recorder.mediaRecorder != null) {
                    try {
                        val now = System.currentTimeMillis()
                        // Elapsed time accumulates in stopTimeMillis: with stop 1000, start 5000
                        // and now 5020, the new stop time is 1000 + 5020 − 5000 = 1020 and start
                        // moves to 5020, so each tick adds only the time since the previous one.
                        val newStopTime = recorder.stopTimeMillis + now - recorder.startTimeMillis
                        recorder.stopTimeMillis = newStopTime
                        recorder.startTimeMillis = now
                        val mediaRecorder = recorder.mediaRecorder
                        if (mediaRecorder != null) {
                            // MediaRecorder.getMaxAmplitude throws IllegalStateException when the
                            // recorder is not set up; the catch below lets the loop keep being
                            // re-posted.
                            recorder.listener?.onProgress(newStopTime, mediaRecorder.maxAmplitude, recorder.silenced)
                            val stopTime = recorder.stopTimeMillis
                            // Six hours of recording is the upper limit.
                            if (stopTime >= 21600000L) {
                                recorder.listener?.onStopped()
                            }
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                    // This line is reached even when the block above threw, giving about 50
                    // progress callbacks per second.
                    recorder.mainHandler.postDelayed(TaskRunnable(14, recorder), 20L)
                }
            }
            16 -> (target as CreateDocumentNotificationBar).visibility = View.GONE
            17 -> {
                val containerLayout = target as StickerContainerLayout
                // Each update is skipped when its layout or icon is null.
                containerLayout.normalLayout?.updateAddButtonIcon()
                val settingLayout = containerLayout.settingLayout
                if (settingLayout != null) {
                    settingLayout.addLockIcon?.visibility = View.GONE
                }
            }
            18 -> {
                val contentLayout = target as StickerContentLayout
                // Compact layouts size the grid from half the content width, so a width of 1000
                // passes 500; other layouts always pass a fixed 288.
                if (ViewMetrics.isCompactLayout()) {
                    val recyclerView = contentLayout.gridRecyclerView
                    if (recyclerView != null) {
                        recyclerView.updateSpanCount(contentLayout.width / 2, true)
                    }
                } else {
                    val recyclerView = contentLayout.gridRecyclerView
                    if (recyclerView != null) {
                        recyclerView.updateSpanCount(288, true)
                    }
                }
            }
            19 -> {
                val imm = target as BookmarkEditLayout
                // as? gives null if the service is not an InputMethodManager, and showing the
                // keyboard is then skipped; flag 0 requests no extra show behaviour. Ids 20 and 21
                // repeat this for the outline and page-number fields.
                val service = imm.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                service?.showSoftInput(imm.bookmarkEdit, 0)
            }
            20 -> {
                val imm = target as OutlineEditLayout
                val service = imm.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                service?.showSoftInput(imm.outlineEdit, 0)
            }
            21 -> {
                val imm = target as PageMovingLayout
                val service = imm.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                service?.showSoftInput(imm.pageNumberEdit, 0)
            }
            22 -> StickynotePropertyPopupLayout.requestFocusOnEdit(target as StickynotePropertyPopupLayout)
            23 -> NoteEditLayout.scrollToRecentPremium(target as NoteEditLayout)
            // Ids 24 and 25 show the same short internet-check message from two different settings
            // containers.
            24 -> Toast.makeText((target as SettingCompactContainer).context, R.string.msg_check_internet, Toast.LENGTH_SHORT).show()
            25 -> Toast.makeText((target as SettingLayout).context, R.string.msg_check_internet, Toast.LENGTH_SHORT).show()
            26 -> (target as SettingSyncCloudLayout).updateSyncedTime()
            27 -> {
                val changePasswordLayout = target as SettingSconnAccountChangePasswordLayout
                // With no listener set, nothing happens.
                changePasswordLayout.changePasswordListener?.onBackClicked()
            }
            28 -> {
                val webView = target as BelvirixWebView
                Toast.makeText(webView.context, R.string.dmc_error_update_token_failed, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Reached for every id not matched above.
                val fragment = target as AnnotationSidemenuFragment
                // A null recyclerView skips closing the menu.
                fragment.recyclerView?.smoothCloseMenu()
            }
        }
    }
}
