package app.braronor.callbacks

import android.widget.Toast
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
                layout.pageActionListener?.onPageActionCanceled()
                layout.onPageListChanged()
            }
            else-> {
                Toast.makeText(layout.context, R.string.copyright_msg_notallow_page_to_other, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
