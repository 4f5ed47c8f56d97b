/*
 * Restores from a backup picked by content Uri. run() copies the Uri to a local file, with copy
 * progress shown as a formatted size through RestoreProgressListener, then checks the copy's
 * extension. A .flex or .flx file opens the restore file selector inside the open settings
 * slide-up, and any other file gets a toast. Each UI step is launched on Dispatchers.Main in its
 * own new CoroutineScope, so run() does not wait for any of them. The main screen refresh is
 * launched whether or not the copy produced a path.
 */
package app.mainui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import geometry.FileStorage.BitmapDecoder
import app.compat.CancelableTask
import app.compat.UriFileUtils
import app.control.DrawingResources
import app.listener.SettingCompactSlideListener
import app.listener.SettingSlideStatusListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.CompactContainerFileSelectorListener
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLayoutFileSelectorListener
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RestoreFromUriTask(
    private val activity: MainActivity,
    private val uri: Uri
) {
    /**
     * A null path from the copy skips both the toast and the selector, and only the refresh is
     * launched.
     */
    suspend fun run() {
        val backupFilePath = UriFileUtils.copyUriToFile(
            activity,
            uri,
            null,
            "flex",
            RestoreProgressListener(activity)
        )
        if (backupFilePath != null) {
            // Only .flex and .flx files are accepted as backups
            val fileExt = backupFilePath.substringAfterLast("/").substringAfterLast(".")
            if (fileExt.compareTo("flex", ignoreCase = true) != 0 && fileExt.compareTo("flx", ignoreCase = true) != 0) {
                CoroutineScope(Dispatchers.Main).launch {
                    WrongBackupToastTask(activity).run()
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    ShowRestoreSelectorTask(activity, backupFilePath).run()
                }
            }
        }
        // This launch runs even when the copy failed or the file was rejected.
        CoroutineScope(Dispatchers.Main).launch {
            RefreshMainTask(activity).run()
        }
    }

    /**
     * Finds the file selector in whichever settings level is showing and sets it up to restore
     * from backupFilePath. It does nothing unless the top slide-up is visible and holds a
     * SettingLayout.
     */
    class ShowRestoreSelectorTask(
        private val activity: MainActivity,
        private val backupFilePath: String
    ) {
        suspend fun run() {
            val slideUpContainerLayout: SlideUpContainerLayout? =
                activity.slideUpContainer
            // A null container also fails this check, so the method returns when there is no
            // slide-up.
            if (slideUpContainerLayout?.visibility != View.VISIBLE) {
                return
            }
            val slideUpCurrentViewLayout =
                slideUpContainerLayout.getCurrentContentViewGroup()?.get() as? ViewGroup
            val currentSetting = slideUpCurrentViewLayout as? SettingLayout
            if (currentSetting != null) {
                // An incomplete setting keeps the selector one level deeper, in a
                // SettingCompactContainer shown by the setting's inner slide-up, which must itself
                // be visible. Otherwise the selector is looked up directly under the setting's own
                // controller.
                if (currentSetting.isIncomplete()) {
                    val compactInnerSlideupLayout =
                        currentSetting.slideActionController?.innerSlideupLayout
                    if (compactInnerSlideupLayout?.visibility != View.VISIBLE) {
                        return
                    }
                    val compactContainer = compactInnerSlideupLayout
                        .getCurrentContentViewGroup()?.get() as? ViewGroup
                    val compactSetting = compactContainer as? SettingCompactContainer
                    if (compactSetting != null) {
                        val fileSelectorLayoutGroup =
                            compactSetting.slideActionController
                                ?.findViewGroup(R.layout.fileitem_selector_layout)
                        val fileSelectorLayoutView = fileSelectorLayoutGroup as? FileItemSelectorLayout
                        if (fileSelectorLayoutView != null) {
                            // This is the compact container's own inner slide-up, not the
                            // setting's inner slide-up checked for visibility above.
                            val compactInnerSlideup =
                                compactSetting.slideActionController?.innerSlideupLayout
                            // Both branches configure the selector the same way. Only the
                            // controller, the action listener and the status listener differ, and
                            // each is bound to the container that owns this level.
                            fileSelectorLayoutView.setIsSingleFolderSelect(true)
                            fileSelectorLayoutView.setTitleText(R.string.setting_restore_action_name)
                            fileSelectorLayoutView.setActionButtonText(R.string.setting_restore_action_name)
                            fileSelectorLayoutView.refresh()
                            fileSelectorLayoutView.setSlideActionController(
                                compactInnerSlideup
                            )
                            // backupFilePath reaches the selector only through this listener.
                            fileSelectorLayoutView.setActionListener(
                                CompactContainerFileSelectorListener(
                                    compactSetting,
                                    backupFilePath
                                )
                            )
                            compactInnerSlideup?.setContentContainerBackgroundResource(R.color.colorTransparent)
                            compactInnerSlideup?.setSlideUpUIStatusListener(
                                SettingCompactSlideListener(compactSetting)
                            )
                            compactSetting.slideActionController?.showContent(
                                fileSelectorLayoutView,
                                false,
                                false
                            )
                        }
                    }
                } else {
                    val fileSelectorLayoutGroup =
                        currentSetting.slideActionController?.findViewGroup(R.layout.fileitem_selector_layout)
                    val fileSelectorLayoutView = fileSelectorLayoutGroup as? FileItemSelectorLayout
                    if (fileSelectorLayoutView != null) {
                        val slideUpViewLayout =
                            currentSetting.slideActionController?.innerSlideupLayout
                        fileSelectorLayoutView.setIsSingleFolderSelect(true)
                        fileSelectorLayoutView.setTitleText(R.string.setting_restore_action_name)
                        fileSelectorLayoutView.setActionButtonText(R.string.setting_restore_action_name)
                        fileSelectorLayoutView.refresh()
                        fileSelectorLayoutView.setSlideActionController(slideUpViewLayout)
                        fileSelectorLayoutView.setActionListener(
                            SettingLayoutFileSelectorListener(
                                currentSetting,
                                backupFilePath
                            )
                        )
                        slideUpViewLayout?.setContentContainerBackgroundResource(R.color.colorTransparent)
                        slideUpViewLayout?.let { layout ->
                            layout.setSlideUpUIStatusListener(
                                SettingSlideStatusListener(
                                    currentSetting
                                )
                            )
                        }
                        currentSetting.slideActionController?.showContent(
                            fileSelectorLayoutView,
                            false,
                            false
                        )
                    }
                }
            }
        }
    }

    /**
     * It runs on Dispatchers.Main because Toast.makeText needs a thread with a Looper.
     */
    class WrongBackupToastTask(private val activity: MainActivity) {
        suspend fun run() {
            Toast.makeText(activity, R.string.wrong_backup_file, Toast.LENGTH_SHORT).show()
        }
    }

    class RefreshMainTask(private val activity: MainActivity) {
        suspend fun run() {
            MainActivity.refreshMainActivity(activity)
        }
    }

    /**
     * Only progress reporting does anything here. start, pause and stop are empty and isCanceled
     * always returns false, so this listener never cancels the copy.
     */
    class RestoreProgressListener(private val activity: MainActivity) : CancelableTask {
        override fun start() {}
        override fun pause() {}
        override fun stop() {}
        override fun isCanceled() = false
        override fun setProgress(progress: Long) {
            val progressFormat =
                String.format(
                    DrawingResources.getFileFormat,
                    BitmapDecoder.formatFileSize(progress)
                )
            // Each progress call launches its own main-thread coroutine, so every update is queued
            // separately.
            CoroutineScope(Dispatchers.Main).launch {
                ProgressUpdateTask(activity, progressFormat).run()
            }
        }

        /**
         * Despite its name, backupFilePath holds the formatted progress text. It is shown as the
         * processing message, with null as the second argument.
         */
        class ProgressUpdateTask(private val activity: MainActivity, private val backupFilePath: String) {
            suspend fun run() =
                activity.setProcessingMessage(backupFilePath, null)
        }
    }
}
