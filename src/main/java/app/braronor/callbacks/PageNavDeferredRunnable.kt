/*
 * Runs work posted to the pages layout: id 0 updates title padding, and any other id reloads pages
 * and then reports that the page list changed.
 */
package app.braronor.callbacks

import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class PageNavDeferredRunnable(
    private val layout: PDFPagesNavigationLayout,
    private val actionId: Int
) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> layout.updateTitlePadding()
            else -> { layout.reloadPages(); layout.onPageListChanged() }
        }
    }
}
