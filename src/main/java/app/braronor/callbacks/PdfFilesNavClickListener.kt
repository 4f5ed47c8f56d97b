/*
 * Handles a click on the files navigation layout: index 0 asks the action listener to close, doing
 * nothing if none is set, and any other index shows the document section.
 */
package app.braronor.callbacks

import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

class PdfFilesNavClickListener(val layout: PDFFilesNavigationLayout , val index : Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (index) {
            0 -> {
                layout.actionListener?.onClose()
            }
            else -> {
                layout.setType(NavigationSection.DOCUMENT, true)
            }
        }
    }
}
