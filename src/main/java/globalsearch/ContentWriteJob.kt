/*
 * Forwards one page's search request to the view model for this job's document, page and path.
 */
package globalsearch

import com.belvirix.androidpdfium.PdfPage
import kotlin.jvm.internal.Ref
import app.pdf.session.PdfDocumentSession

class ContentWriteJob(
    private val viewModel: GlobalSearchViewModel,
    private val docId: String,
    private val pdfPage: PdfPage,
    private val pageInfo: PdfDocumentSession,
    private val pageIndex: Int,
    private val docPath: String,
    private val count: Ref.IntRef
) {
    /**
     * The shared counter is read when run is called, so later increments are passed on.
     */
    suspend fun run() =
        viewModel.searchPage(docId, pdfPage, pageInfo, pageIndex, docPath, count.element)
}
