package app.mainui

import android.util.SizeF
import android.view.View
import app.control.DrawingResources
import app.documents.DocumentsAdapter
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
 * One listener class serves several popup buttons; action picks the behaviour, and any value
 * outside 0..4 starts sync.
 */
internal class PopupActionClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity
        val action = this.action
        when (action) {
            0 -> {
                val document: DocumentsFragment = activity.currentFragment as? DocumentsFragment ?: return
                var item: FileItem? = null
                val adapter: DocumentsAdapter? = document.adapter
                if (adapter != null) {
                    // Only the first set flag is used; with nothing selected, item stays null and
                    // no dialog opens.
                    val length = adapter.selectedFlags.size
                    // Act on the first selected item only
                    for (i in 0 until length) {
                        if (adapter.selectedFlags.getOrNull(i) ?: false) {
                            // The returned item is what decides the dialog: a folder gets rename,
                            // a note or planner gets settings, and any other file gets rename.
                            item = adapter.selectItem(i, !adapter.selectionMode)
                            break
                        }
                    }
                }
                if (item != null) {
                    if (item.getIsDirectory()) {
                        activity.popupIcon?.setImageResource(R.drawable.ic_docitem_popup_rename)
                        activity.showFolderRenameDialog(item.getPath())
                    } else if (item.getIsNote() || item.getIsPlanner()) {
                        activity.popupIcon?.setImageResource(R.drawable.ic_change_note_settings)
                        activity.showNoteSettings(item.getPath(), false)
                    } else {
                        activity.popupIcon?.setImageResource(R.drawable.ic_docitem_popup_rename)
                        activity.showFileRenameDialog(item.getPath())
                    }
                }
            }
            1 -> activity.currentFragment?.onClearSelection()
            2 -> {
                val fragment = activity.currentFragment as? TrashFragment
                if (fragment != null) {
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    mainActivity?.showConfirmDialog(R.string.trash_delete_title, R.string.trash_delete_msg,
                        null, R.string.nav_files_remove, DrawingResources.selectedColorArgb,
                        rectf, DeleteConfirmListener(fragment))
                }
            }
            3 -> {
                val fragment = activity.currentFragment as? RecentFavoriteFragment ?: return
                val sideMenuRefreshListener = MainActivity.SideMenuRefreshListener(activity)
                // Tab 0 clears recents and tab 1 clears favorites; any other tab does nothing.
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
                        mainActivity?.showConfirmDialog(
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
                    mainActivity?.showConfirmDialog(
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
                if (activity.isEditMode()) {
                    activity.setEditModeUi(false)
                }
            }
            else -> {
                // Without permission only an error toast is shown, and sync is not tried.
                if (!PermissionUtils.isGranted(activity)) {
                    CoroutineScope(Dispatchers.Main).launch {
                        SyncConnectErrorToastCoroutine(activity)
                    }
                } else {
                    if (FeatureFlags.isEnabled()) {
                        val actionRunnable = ActionRunnable(activity, 3)
                        // In Wi-Fi-only mode without Wi-Fi, the user is asked about mobile data
                        // before the sync runnable runs; otherwise it runs at once.
                        if (AppSettings.syncSettings.getAutoSyncBehavior() ==
                            SyncSettings.AutoSyncBehavior.ONLY_WIFI.getValue() &&
                            !PermissionUtils.isWifiConnected(activity)) run {
                            CoroutineScope(Dispatchers.Main).launch {
                                MobileDataPromptCoroutine(activity, actionRunnable)
                            }
                        } else {
                            actionRunnable.run()
                        }
                    }
                }
            }
        }
    }
}
