/*
 * When invoked, posts a ViewPostRunnable carrying the given page indexes onto the pages layout
 * after a 500 ms delay.
 */
package app.braronor.callbacks

import androidx.fragment.app.ViewPostRunnable
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

class PagesRefreshAction(
    private val pagesLayout: PDFPagesNavigationLayout,
    private val pageIndexes: MutableList<Int>
) : Function0<Unit> {
    override fun invoke() {
        pagesLayout.postDelayed(ViewPostRunnable(pageIndexes, 13, pagesLayout), 500L)
    }
}
