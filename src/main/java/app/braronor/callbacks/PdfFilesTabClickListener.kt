/*
 * Handles a click on the files navigation layout: index 0 asks the action listener to close, index
 * 1 shows the recent section, and any other index enters edit mode.
 */
package app.braronor.callbacks

import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

class PdfFilesTabClickListener(val layout: PDFFilesNavigationLayout, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> {
                layout.actionListener?.onClose()
            }
            1 -> {
                layout.setType(NavigationSection.RECENT, true)
            }
            else -> {
                layout.setEditMode(true)
            }
        }
    }
}
