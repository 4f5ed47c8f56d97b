/*
 * Runnable that updates the search panel's status line from the layout and the shared SearchCache.
 * Mode 0 only calls refreshStatus. Any other mode picks the status text by searchState, then shows
 * or hides statusView. In the finished state it also scrolls the result list to the group whose
 * pageKey matches SearchCache.searchKeyword, and clears that keyword after scrolling.
 */
package app.search.tasks

import android.view.View
import app.control.DrawingResources
import app.document.core.SearchCache
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout

class SearchBadgeTask(
    private val layout: SearchContainerLayout,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                layout.refreshStatus()
            }

            else -> {
                val resultTotal = SearchCache.totalResultCount()
                if (layout.searchText.length != 0) {
                    // Only counts above 1000 are capped, so 1000 shows as "1000" and 1001 shows as
                    // "999+".
                    val totalCount = if (resultTotal > 1000) "999+" else String.format("%d", resultTotal)

                    when (layout.searchState) {
                        // NONE returns here, before the shared line that makes the status view
                        // visible.
                        SearchStatus.NONE -> {
                            layout.statusView?.visibility = View.GONE
                            return
                        }

                        SearchStatus.WAITING_ANALYSIS -> {
                            layout.statusTextView?.setText(R.string.msg_wait_analysis)
                        }

                        // A null searchingPageIndex counts as 0 and is shown 1-based, so page
                        // index 2 appears as 3.
                        SearchStatus.SEARCHING -> {
                            layout.statusTextView?.text = String.format(
                                DrawingResources.searchingStatusFormat,
                                totalCount,
                                (layout.searchingPageIndex ?: 0) + 1,
                                layout.searchingPageCount
                            )
                        }

                        SearchStatus.SEARCH_FINISHED -> {
                            val selectedIndex =
                                layout.resultListAdapter?.selectedIndex ?: -1
                            // -1 means no adapter or no selection. Otherwise the position is shown
                            // 1-based, e.g. selectedIndex 4 of 12 results gives 5 and 12.
                            if (selectedIndex < 0) {
                                if (resultTotal == 0) {
                                    layout.statusTextView?.text = DrawingResources.noSearchResultText
                                } else {
                                    layout.statusTextView?.text = String.format(
                                        DrawingResources.searchResultCountFormat,
                                        totalCount
                                    )
                                }
                            } else {
                                layout.statusTextView?.text = String.format(
                                    DrawingResources.searchResultIndexFormat,
                                    selectedIndex + 1,
                                    totalCount
                                )
                            }

                            var index = -1
                            if (SearchCache.searchKeyword != null) {
                                val groups = SearchCache.resultGroups
                                // This is the last valid row across all groups, kept at 0 or
                                // above; counts 3, 4 and 2 give 8.
                                val fallbackIndex = maxOf(
                                    0,
                                    groups.sumOf { it.resultCount } - 1
                                )
                                // offset sums the counts of the groups before the current one, so
                                // at a match it is that group's first row.
                                var offset = 0

                                for (group in groups) {
                                    if (group.pageKey == SearchCache.searchKeyword) {
                                        // Scroll a few rows past the group's start unless it is the last group
                                        val candidate =
                                            if (group != groups.last()) offset + 5 else offset
                                        // With counts 3, 4 and 2, a match on the second group
                                        // gives offset 3 and candidate 8, clamped to 8. A match on
                                        // the last gives 7.
                                        index = minOf(candidate, fallbackIndex)
                                        break
                                    }
                                    offset += group.resultCount
                                }
                            }

                            // When no group matches or the row resolves to 0, nothing scrolls and
                            // searchKeyword stays set, so the next run checks it again.
                            if (index > 0) {
                                layout.resultRecyclerView?.scrollToPosition(index)
                                SearchCache.searchKeyword = null
                            }
                        }

                        else -> {
                        }
                    }

                    // Every state except NONE ends here with the status view shown.
                    layout.statusView?.visibility = View.VISIBLE
                    return
                }

                // Empty search text hides the status view whatever the state.
                layout.statusView?.visibility = View.GONE
                return
            }
        }
    }
}
