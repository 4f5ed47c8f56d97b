/*
 * Links a trash item's popup to its fragment. A requested action opens the activity's confirm
 * popup with the trash-delete texts and hands it the completion listener. A finished action
 * redraws the whole trash list.
 */
package app.trash

import android.util.SizeF
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashGridItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashActionListener
import app.control.DrawingResources

class TrashDeleteListener(val fragment: TrashFragment): TrashGridItemPopupLayout.TrashItemCallback {
    override fun onDone() {
        fragment.adapter?.notifyDataSetChanged()
    }

    override fun onActionRequested(complitionListener: TrashActionListener) {
        // The popup size reuses the recent-clear confirm dimensions, which getDimension returns in
        // pixels.
        val size = SizeF(
                fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height))

        // When the host activity is not a MainActivity, no confirm popup is shown and the
        // completion listener is never passed on.
        val activity = fragment.requireActivity() as? MainActivity
        activity?.showConfirmPopupWithResId(R.string.trash_delete_title, R.string.trash_delete_msg, null, R.string.nav_files_remove, DrawingResources.selectedColorArgb, size, complitionListener)
    }

}
