package pdfsearch

import app.document.core.PageSearchResult
import app.document.core.SearchCache
import com.belvirix.androidpdfium.PdfSearchResult
import com.belvirix.androidpdfium.PdfTextSearch

/**
 * Hears a search inside the open document, page by page (the editor's search panel). The
 * search runs on PdfView's render thread, so calls arrive on that thread.
 */
interface SearchListener {
    fun onSearchStarted(textSearch: PdfTextSearch, searchTerm: String)

    /** Hits found so far on the page being searched. */
    fun onSearching(textSearch: PdfTextSearch, searchTerm: String, results: MutableList<PageSearchResult>)

    /** One page is done: searchIndex is the page, searchResults its hits (maybe none). */
    fun onSearchResults(searchTerm: String, searchResults: MutableList<PdfSearchResult>, searchIndex: Int)

    fun onSearchFinished()
    fun onSearchCanceled(textSearch: PdfTextSearch, searchTerm: String)
    fun onSearchFailed(textSearch: PdfTextSearch, error: Error)

    /** The page is still having its text laid out; its search waits for that. */
    fun waitForAnalysis()

    fun totalResultCount(): Int
    fun scrollToResult(index: Int)

    /** Pages of the document being searched. */
    fun getPageCount(): Int = SearchCache.currentDocument?.getPageCount() ?: 0
}
