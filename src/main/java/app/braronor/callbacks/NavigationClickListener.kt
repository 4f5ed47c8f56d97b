/*
 * Dispatches navigation-bar clicks by mode. Mode 0 builds an inactive SearchState from the
 * layout's current root key and action target list and passes it to the action listener. Mode 1
 * asks to confirm moving or removing the targets. Mode 2 resets the list to its root through the
 * parent. Any other value dismisses.
 */
package app.braronor.callbacks

import android.view.View
import app.listener.SearchState
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

/**
 * Click listener for actions in the PDF navigation layout (Search, Move, Reset, Close).
 */
class NavigationClickListener(
    private val owner: PDFFilesNavigationLayout,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Search action
                val targetList = owner.actionTargetList
                val searchState = SearchState().apply {
                    isActive = false
                    // The root key's characters are copied into a new String; with no root key,
                    // the query is null.
                    query = owner.currentDocumentListRootKey?.let { String(it.toCharArray()) }
                    results = targetList
                    callback = owner
                }
                owner.actionListener?.onItemSelected(searchState)
            }
            1 -> {
                // Move/Remove action
                owner.confirmMoveOrRemove(owner.actionTargetList)
            }
            2 -> {
                // Reset to root
                PDFFilesNavigationLayout.updateRootListFromParent(owner)
            }
            else -> {
                // Close/Dismiss
                owner.actionListener?.onDismiss()
            }
        }
    }
}
