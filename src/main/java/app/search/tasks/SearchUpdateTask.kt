/*
 * Applies a query to the search panel. Mode 0 copies it into searchText, the search field and the
 * adapter keyword without starting a search. Any other mode hands it to searchListener, clears
 * SearchCache's scroll target and marks the panel SEARCHING.
 */
package app.search.tasks

import app.document.core.SearchCache
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout

class SearchUpdateTask(
    private val layout: SearchContainerLayout,
    private val query: String?,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // A null query becomes an empty searchText, but the search field still receives
                // null.
                layout.searchText = if (query != null) String(query.toCharArray()) else ""
                layout.searchView?.setText(query)
                val adapter = layout.resultListAdapter
                // The adapter keyword keeps its previous value when the query is null.
                if (adapter != null && query != null) {
                    adapter.keyword = query
                }
                layout.refreshStatus()
            }

            else -> {
                layout.searchListener?.onSearchRequested(query)
                val adapter = layout.resultListAdapter
                if (adapter != null && query != null) {
                    adapter.keyword = query
                }
                // With searchKeyword null, SearchBadgeTask skips its scroll-to-group step for this
                // new search.
                SearchCache.searchKeyword = null
                layout.searchState = SearchStatus.SEARCHING
                layout.refreshStatus()
            }
        }
    }
}
