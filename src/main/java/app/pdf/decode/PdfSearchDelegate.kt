/*
 * Relays the callbacks of one PdfTextSearch over a single page to a SearchListener and an
 * ActionListener, and keeps FileHelper's global search fields in step. willStart records the
 * search in FileHelper.currentSearch and sets searching, and didUpdate passes on partial hits.
 * Each of didCancel, didFail and didFinish notifies the listener, then the completion, and then
 * clears both FileHelper fields.
 */
package app.pdf.decode

import app.document.core.PageSearchResult
import app.document.core.SearchCache
import app.pdf.search.ActionListener
import pdfsearch.SearchListener
import app.pdf.session.FileHelper
import com.belvirix.androidpdfium.PdfSearchResult
import com.belvirix.androidpdfium.PdfTextSearch
import com.belvirix.androidpdfium.PdfTextSearchDelegate

class PdfSearchDelegate(
    private val pageIndex: Int,
    private val listener: SearchListener?,
    private val completion: ActionListener?
) :
    PdfTextSearchDelegate() {

    /**
     * Cancellation ends with onStop, as a failure does, not with onComplete.
     */
    override fun didCancel(textSearch: PdfTextSearch, searchTerm: String, flag: Boolean) {
        super.didCancel(textSearch, searchTerm, flag)
        listener?.onSearchCanceled(textSearch, searchTerm)
        completion?.onStop()
        FileHelper.currentSearch = null
        FileHelper.searching = false
    }

    override fun didFail(textSearch: PdfTextSearch, error: Error) {
        super.didFail(textSearch, error)
        listener?.onSearchFailed(textSearch, error)
        completion?.onStop()
        FileHelper.currentSearch = null
        FileHelper.searching = false
    }

    override fun didFinish(
        textSearch: PdfTextSearch,
        searchTerm: String,
        searchResults: List<PdfSearchResult>,
        firstFlag: Boolean,
        secondFlag: Boolean
    ) {
        super.didFinish(textSearch, searchTerm, searchResults, firstFlag, secondFlag)
        // The results are copied into a new mutable list, and pageIndex tells the listener which
        // page they belong to.
        listener?.onSearchResults(searchTerm, searchResults.toMutableList(), pageIndex)
        completion?.onComplete()
        FileHelper.currentSearch = null
        FileHelper.searching = false
    }

    override fun didUpdate(
        textSearch: PdfTextSearch,
        searchTerm: String,
        searchResults: List<PdfSearchResult>,
        value: Int
    ) {
        super.didUpdate(textSearch, searchTerm, searchResults, value)
        // The page's hits so far, as the one page result they belong to.
        val pageKey = SearchCache.currentDocument?.getPageKey(pageIndex) ?: return
        listener?.onSearching(textSearch, searchTerm, mutableListOf(PageSearchResult(pageKey, searchResults, null)))
    }

    override fun willStart(textSearch: PdfTextSearch, searchTerm: String, flag: Boolean) {
        // Set before super and the listener run, so anything they call already sees this search as
        // current.
        FileHelper.currentSearch = textSearch
        FileHelper.searching = textSearch != null
        super.willStart(textSearch, searchTerm, flag)
        listener?.onSearchStarted(textSearch, searchTerm)
    }
}
