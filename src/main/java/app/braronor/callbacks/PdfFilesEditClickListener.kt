/*
 * Handles a click on the files navigation layout: index 0 switches to the favorite section, and
 * any other index leaves edit mode.
 */
package app.braronor.callbacks

import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

class PdfFilesEditClickListener(val layout: PDFFilesNavigationLayout, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> {
                layout.setType(NavigationSection.FAVORITE, true)
            }
            else -> {
                layout.setEditMode(false)
            }
        }
    }

}
