package app.mainui

import android.view.View
import com.belvirix.flexcilnote.MainActivity

/**
 * Library toolbar buttons that act on the selection or open search: 0 duplicates the selected
 * items, 1 (download list) and 2 (documents) select all or, with a selection, clear it, 3 opens
 * the document search.
 */
internal class SelectionClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            // The fragments name their duplicate hook onDocumentsLoaded.
            0 -> activity.currentFragment?.onDocumentsLoaded()
            1, 2 -> {
                activity.currentFragment?.onSelectAll()
                // The select-all label and the selection buttons follow the new count.
                activity.updateToolbarForMode()
            }
            else -> activity.showSearchDocumentLayout()
        }
    }
}
