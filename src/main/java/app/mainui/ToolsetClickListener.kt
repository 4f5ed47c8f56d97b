/*
 * A click handler for the main screen's toolbar buttons, where the action code fixed at
 * construction picks what a tap does. Every branch reads activity.currentFragment at click time,
 * so one listener acts on whatever fragment is showing and does nothing when that fragment is not
 * the kind its branch needs. Actions 2 and 3 open a confirm popup, and the listener handed to that
 * popup does the real work. Action 4 leaves edit mode. Codes without their own branch, such as 5,
 * check permission and the sync flag, then run or defer an ActionRunnable.
 */
package app.mainui

import android.util.SizeF
import android.view.View
import app.cloudsync.FeatureFlags
import app.control.DrawingResources
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import com.belvirix.flexcilnote.SideMenuRefreshListener
import app.documents.DocumentsFragment
import app.fileitem.FileItem
import app.processing.listener.ProcessingCancelListener
import app.processing.listener.ProcessingCompleteListener
import app.processing.listener.RecentFavoriteFragment
import app.trash.DeleteConfirmListener
import app.trash.TrashFragment
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no state besides the activity and action code, so one instance can be attached and clicked
 * any number of times.
 */
internal class ToolsetClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity
        val action = this.action
        when (action) {
            0 -> {
                // Returns without effect when the screen is not a DocumentsFragment or its adapter
                // is null.
                val document: DocumentsFragment = activity.currentFragment as? DocumentsFragment ?: return
                // Act on the first selected item only; with nothing selected no dialog opens. The
                // item decides the dialog: a folder gets rename, a note or planner gets settings,
                // and any other file gets rename.
                val item: FileItem? = document.adapter?.getSelectedItems()?.firstOrNull()
                if (item != null) {
                    if (item.isDirectory()) {
                        // The shared rename button's icon is set to match the dialog before it
                        // opens: the rename icon for folders and plain files, the note-settings
                        // icon for notes and planners.
                        activity.docRenameButton?.setImageResource(R.drawable.ic_docitem_popup_rename)
                        activity.showFolderEditor(item.getKey())
                    } else if (item.isNote() || item.isPlanner()) {
                        activity.docRenameButton?.setImageResource(R.drawable.ic_change_note_settings)
                        activity.showNoteEditLayout(item.getKey(), false)
                    } else {
                        activity.docRenameButton?.setImageResource(R.drawable.ic_docitem_popup_rename)
                        activity.showEditFileLayout(item.getKey())
                    }
                }
            }
            // With no current fragment the safe call does nothing.
            1 -> activity.currentFragment?.onClearSelection()
            2 -> {
                // Only the trash screen reacts; on any other fragment the tap is ignored.
                val fragment = activity.currentFragment as? TrashFragment
                if (fragment != null) {
                    // getDimension returns pixels, so the popup size follows the device density;
                    // the trash popup reuses the recent-clear dimensions.
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    // Reduces to context as? MainActivity: when the host is another activity type
                    // the popup is skipped. requireActivity throws if the fragment is detached.
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    // The fragment goes to DeleteConfirmListener, which acts only if the user
                    // confirms.
                    mainActivity?.showConfirmPopupWithResId(R.string.trash_delete_title, R.string.trash_delete_msg,
                        null, R.string.nav_files_remove, DrawingResources.selectedColorArgb,
                        rectf, DeleteConfirmListener(fragment))
                }
            }
            3 -> {
                val fragment = activity.currentFragment as? RecentFavoriteFragment ?: return
                // Built before the tab check so the same refresh listener serves whichever clear
                // popup opens.
                val sideMenuRefreshListener = SideMenuRefreshListener(activity)
                // Tab 0 asks to clear recents and tab 1 to clear favourites; for example tab 2
                // passes the outer check, fails the inner one, and opens nothing.
                val currentTab: Int = fragment.currentTab
                if (currentTab != 0) {
                    if (currentTab == 1) {
                        val rectf =
                            SizeF(
                                fragment.resources.getDimension(R.dimen.navigation_favclear_confirm_popup_width),
                                fragment.resources.getDimension(R.dimen.navigation_favclear_confirm_popup_height)
                            )
                        val context = fragment.requireActivity()
                        val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                        mainActivity?.showConfirmPopupWithResId(
                            R.string.nav_favorite_removeall_title,
                            R.string.nav_favorite_removeall_msg,
                            null, R.string.nav_favorite_removeall_confirm,
                            DrawingResources.selectedColorArgb, rectf,
                            ProcessingCancelListener(sideMenuRefreshListener, fragment)
                        )
                    }
                } else {
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    mainActivity?.showConfirmPopupWithResId(
                        R.string.nav_recent_removeall_title,
                        R.string.nav_recent_removeall_msg,
                        null, R.string.nav_recent_removeall_confirm,
                        DrawingResources.selectedColorArgb, rectf,
                        ProcessingCompleteListener(
                            sideMenuRefreshListener,
                            fragment
                        )
                    )
                }
            }
            4 -> {
                // setEditMode(false) is only called when edit mode is on, so a tap outside edit
                // mode changes nothing.
                if (activity.isEditMode()) {
                    activity.setEditMode(false)
                }
            }
            else -> {
                // Without permission only an error toast is launched on the main thread, and
                // nothing else in this branch runs.
                if (!PermissionUtils.isGranted(activity)) {
                    CoroutineScope(Dispatchers.Main).launch(block = SyncConnectErrorToastCoroutine(activity))
                } else {
                    // When the flag is off the tap does nothing at all.
                    if (FeatureFlags.isEnabled()) {
                        val actionRunnable = ActionRunnable(activity, 3)
                        // With the Wi-Fi-only setting and no Wi-Fi, the runnable goes to
                        // MobileDataPromptCoroutine instead of running; otherwise it runs at once
                        // on the click thread.
                        if (AppSettings.syncSettings.autoSyncBehavior ==
                            SyncSettings.AutoSyncBehavior.ONLY_WIFI.value &&
                            !PermissionUtils.isWifiConnected(activity)) run {
                            CoroutineScope(Dispatchers.Main).launch(block = MobileDataPromptCoroutine(activity, actionRunnable))
                        } else {
                            actionRunnable.run()
                        }
                    }
                }
            }
        }
    }
}
