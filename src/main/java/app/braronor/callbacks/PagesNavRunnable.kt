package app.braronor.callbacks

import android.widget.Toast
import app.pagestore.PagesClipboard
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class PagesNavRunnable(val layout : PDFPagesNavigationLayout, val mode : Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                Toast.makeText(layout.context, R.string.copyright_msg_notallow_page_to_other, Toast.LENGTH_SHORT).show()
            }
            1 -> {
                layout.updateEditUi()
            }
            2 -> {
                // Copy: the selected pages of the shown document go to the page clipboard.
                layout.currentDocKey?.let { docKey ->
                    PagesClipboard.copy(docKey, layout.getFileItemKey(), layout.pageAdapter?.getSelectedPageKeys() ?: emptyList())
                }
                // Cancel and refresh still run when the document key is null and nothing was
                // copied.
                layout.pageActionListener?.onPageActionCanceled()
                layout.onPageListChanged()
            }
            else-> {
                Toast.makeText(layout.context, R.string.copyright_msg_notallow_page_to_other, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
