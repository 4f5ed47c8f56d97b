/*
 * Mode 0 only refreshes the status. Any other mode resets the list for a new search by stopping
 * any scroll, redrawing all rows, clearing the selection and setting SEARCHING, and only then
 * refreshing the status.
 */
package app.search.tasks

import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout

class SearchScrollTask(
    private val layout: SearchContainerLayout,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                layout.refreshStatus()
            }

            else -> {
                layout.resultRecyclerView?.stopScroll()
                layout.resultListAdapter?.notifyDataSetChanged()
                layout.resultListAdapter?.selectedIndex = -1
                layout.searchState = SearchStatus.SEARCHING
                layout.refreshStatus()
            }
        }
    }
}
