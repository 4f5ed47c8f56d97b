/*
 * A Runnable for the PDF export option layout: mode 0 dismisses its modal controller, and any
 * other mode calls the layout's completion listener when one is set.
 */
package app.share

import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout

class LayoutRunnable(
    private val layout: PDFExportOptionLayout,
    private val mode: Int
) : Runnable {

    override fun run() {
        if (this.mode != 0) {
            val listener = this.layout.completionListener
            if (listener != null) {
                listener.onComplete()
            }
        } else {
            this.layout.getModalController()?.dismiss()
        }
    }
}
