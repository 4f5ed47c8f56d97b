/*
 * Click handler for the main screen whose action code picks the effect. 0 toggles the FAB menu, 1
 * starts a refresh in the current fragment and 2 leaves edit mode. 3 hides the network-disconnect
 * warning, 4 asks to confirm restoring all trash items, and any other code enters edit mode. Each
 * case reads the current fragment or view at click time, so one listener follows fragment changes.
 */
package app.mainui

import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import app.control.DrawingResources
import app.processing.listener.RecentFavoriteFragment
import app.trash.RestoreAllConfirmListener
import app.trash.TrashFragment
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

internal class MainClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity

        when (this.action) {
            0 -> {
                val fabmenu = activity.fabMenu
                // Clicks while the menu is animating are ignored, so no toggle starts
                // mid-animation.
                if (!(fabmenu != null && fabmenu.isAnimating)) {
                    // A visible menu is hidden and a hidden, gone or absent
                    // one is shown.
                    if (fabmenu != null && fabmenu.getVisibility() == View.VISIBLE) {
                        activity.setFabMenuOpened(false)
                    } else {
                        activity.setFabMenuOpened(true)
                    }
                }
            }

            1 -> activity.currentFragment?.onRefreshStarted()

            // The fragment is told first, then the activity's mode is cleared, and a
            // recent/favorite fragment then reloads its content.
            2 -> {
                activity.currentFragment?.onEditModeChanged(false)
                activity.setEditMode(false)
                (activity.currentFragment as? RecentFavoriteFragment)?.refreshContent()
            }

            3 -> {
                // The warning is hidden only when the view exists and is a
                // ViewGroup.
                activity.findViewById<View>(R.id.id_network_disconnect_caustion)
                    ?.let { it as? ViewGroup }
                    ?.let { it.visibility = View.GONE }
            }

            // Only the trash screen gets the popup; RestoreAllConfirmListener receives the
            // fragment and handles the answer.
            4 -> {
                val fragment = activity.currentFragment as? TrashFragment
                if (fragment != null) {
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    mainActivity?.showConfirmPopupWithResId(R.string.trash_restoreall_title, R.string.trash_restoreall_msg,
                        null, R.string.trash_restore, DrawingResources.selectedColorArgb,
                        rectf, RestoreAllConfirmListener(fragment))
                }
            }
            else -> activity.setEditMode(true)
        }
    }
}
