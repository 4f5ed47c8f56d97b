/*
 * Serves the select-all button and three others, chosen by actionId. Id 1 notifies the page
 * orientation, id 2 asks to close, and any other id applies the annotated filter.
 */
package app.braronor.callbacks

import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class PageNavSelectAllListener(
    private val layout: PDFPagesNavigationLayout,
    private val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            // Clears the selection if anything is selected, otherwise selects every page
            0 -> { val a = layout.pageAdapter; val s = a?.getSelectedCount(); val all = (s ?: 0) > 0; val adapter = layout.pageAdapter ?: run { layout.updateEditUi(); return }; adapter.items.forEach { it.selected = !all }; adapter.notifyDataSetChanged(); layout.updateEditUi() }
            1 -> PDFPagesNavigationLayout.notifyPageOrientation(layout)
            2 -> layout.pageActionListener?.onCloseRequested()
            else -> PDFPagesNavigationLayout.setAnnotatedFilter(layout)
        }
    }
}
