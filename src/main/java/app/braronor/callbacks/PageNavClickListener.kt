/*
 * Serves three buttons of the pages navigation layout, chosen by actionId. Id 0 forwards an
 * action-button click. Id 1 reports done when every page is selected and selection cleared
 * otherwise. Any other id applies the all-pages filter.
 */
package app.braronor.callbacks

import android.view.View
import androidx.appcompat.app.u_2
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class PageNavClickListener(
    private val layout: PDFPagesNavigationLayout,
    private val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // For id 1, the total and selected counts are compared as nullable values. With no
        // adapter, both are null, so the result counts as all selected and onPageActionDone is
        // called.
        when (actionId) {
            // Id 0 only forwards the click, with no access check.
            0 -> { layout.pageActionListener?.onActionButtonClicked() }
            // PDF and planner documents must pass the access check first when the flag is set
            1 -> { if (u_2.g) { val key = layout.getFileItemKey(); if (key != null) { val fi = DocumentManager.getFileItem(key, true); if (((fi?.isPdf() == true) || (fi?.isPlanner() == true)) && layout.checkProAccess()) return } }; val total = layout.pageAdapter?.items?.size; val sel2 = layout.pageAdapter?.getSelectedCount(); val allSelected = total == sel2; if (allSelected) { layout.pageActionListener?.onPageActionDone() } else { layout.pageActionListener?.onPageSelectionCleared() } }
            else -> PDFPagesNavigationLayout.setAllFilter(layout)
        }
    }
}
