/*
 * Hosts the in-note PDF text search panel: a search field, a status line, prev/next and close
 * buttons, and a one-column results list. Search engine callbacks update searchState and the
 * counters on the thread that calls them. Every view change is posted to the view thread as a task
 * that reads this layout's getters. Each found page becomes a PageSearchResult group, with
 * snippets from matching text boxes, kept sorted by page index in the shared SearchCache that the
 * adapter reads. The list, adapter and buttons exist only after onFinishInflate; before that the
 * nullable view fields are null and calls on them are skipped.
 */
package com.belvirix.flexcilnote.writingView.belradex.search

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click2.DelayedClickAction
import com.belvirix.androidpdfium.PdfSearchResult
import com.belvirix.androidpdfium.PdfTextSearch
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomSearchView
import app.editing.TextBoxEditorManager
import app.editor.keyboard.ClickDispatcher
import app.pagestore.PageCacheManager
import pdfsearch.SearchListener
import app.pdf.session.FileHelper
import app.search.tasks.SearchBadgeTask
import searchpanel.SearchCallbacks
import app.search.tasks.SearchController
import app.search.tasks.SearchRefreshTask
import app.search.tasks.SearchScrollTask
import app.search.tasks.SearchState
import app.search.tasks.SearchStatus
import app.search.tasks.SearchUpdateTask
import app.document.core.PageSearchResult
import app.document.core.SearchCache
import searchresults.SearchSnippet
import app.sticker.DelayedViewTask
import app.template.ViewClickDispatcher
import app.ui.callbacks.UiTaskRunnable
import kotlin.math.max
import kotlin.math.min

class SearchContainerLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs),
    SearchListener,
    SearchCallbacks {

    /**
     * Moves to SEARCHING, SEARCH_FINISHED, CANCELED, FAILED or WAITING_ANALYSIS as the matching
     * callback arrives; nothing here sets it back to NONE.
     */
    var searchState: SearchStatus = SearchStatus.NONE

    companion object {
        private val DEFAULT_COUNT = 0
    }
    var resultCount: Int = DEFAULT_COUNT
    // results added since the last refresh
    private var resultsSinceUpdate: Int = DEFAULT_COUNT
    // result updates received since the last refresh
    var updatePeriodCount: Int = DEFAULT_COUNT
    /**
     * Page index from the latest results callback. It is null before any results and again once
     * the search finishes, is canceled or fails, so searchingPageIndex shows whether a search is
     * running.
     */
    private var resultIndex: Int? = null

    var searchText = ""
    var actionListener: SearchController? = null

    var searchView: CustomSearchView? = null
    private var resultRecycler: RecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    var adapter: SearchState? = null
    private var resultContainer: View? = null
    private var resultTextView: TextView? = null


    /**
     * Always reports the touch as handled, so touches on empty parts of the panel stop here and do
     * not reach views behind it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        return true
    }

    /**
     * The total is read from the shared SearchCache.
     */
    override fun totalResultCount(): Int {
        return SearchCache.totalResultCount()
    }

    override fun onSearchStarted(
        textSearch: PdfTextSearch,
        searchTerm: String
    ) {
        post(
            SearchScrollTask(this, 1)
        )
    }

    override fun onSearching(
        textSearch: PdfTextSearch,
        searchTerm: String,
        results: MutableList<PageSearchResult>
    ) {
        searchState = SearchStatus.SEARCHING
    }

    override fun onSearchResults(
        searchTerm: String,
        searchResults: MutableList<PdfSearchResult>,
        searchIndex: Int
    ) {
        resultIndex = searchIndex
        // Every callback counts toward the refresh period, even when the page yields nothing; only
        // pages that add a group count toward resultsSinceUpdate.
        updatePeriodCount++
        refreshResults()

        var resultAdded = false
        // Nothing is added when there is no current document or the page index has no page key;
        // the group then stays out of SearchCache and no refresh is scheduled.
        SearchCache.currentDocument?.getDocKey()?.let { docKey ->
            SearchCache.currentDocument?.getPageKey(searchIndex)?.let { pageKey ->

                val cachedPage = PageCacheManager.getPageCache(docKey, pageKey)

                // collect snippets from the text boxes on this page that contain the search term
                val textBoxSnippet = cachedPage?.let { page ->
                    val resultsList = ArrayList<Any>()
                    // Only text boxes in the page's annotation snapshot are checked, and each box
                    // whose text contains the term, ignoring case, gives one snippet keyed by the
                    // box key.
                    page.annotations.snapshot("searchTextBox").forEach { item ->
                        page.getTextBox(item.getKey())?.let { textbox ->
                            // check string to search occurs in textbox text
                            if(textbox.getText().contains(searchTerm, ignoreCase = true)) {
                                val text = textbox.getText()
                                // The window starts two characters before the first
                                // case-insensitive match and ends two after it, clamped to the
                                // text. For "a big red cat" and "red" the match is at 6, so the
                                // window starts as 4..9 before widening.
                                var prePosExtra = max(0, text.indexOf(searchTerm, 0, ignoreCase = true) - 2)
                                var postPosExtra = min(searchTerm.length + prePosExtra + 2, text.length)
                                // go back by up to two words (at most 20 characters)
                                run {
                                    var wordsFound = 0
                                    var counter = 0
                                    // Walks back one character at a time and stops on the second
                                    // space, tab or newline, on the 21st step, or at index 0, so
                                    // the snippet may begin with that whitespace. In the example
                                    // it passes one space and reaches 0.
                                    while (prePosExtra > 0) {
                                        prePosExtra--
                                        counter++
                                        if(counter > 20) {
                                            break
                                        }
                                        val c = text.getOrNull(prePosExtra)
                                        if(c == '\n' || c == ' ' || c == '\t') {
                                            wordsFound++
                                            if (wordsFound > 1) {
                                                break
                                            }
                                        }
                                    }
                                }
                                // go forward by up to four words (at most 30 characters)
                                run {
                                    var wordsFound = 0
                                    var counter = 0
                                    // Walks forward the same way, stopping on the fourth
                                    // whitespace, on the 31st step or at text.length. In the
                                    // example it runs from 9 to 13, the end of the text.
                                    while (postPosExtra < text.length) {
                                        postPosExtra++
                                        counter++
                                        if(counter > 30) {
                                            break
                                        }
                                        val c = text.getOrNull(postPosExtra)
                                        if(c == '\n' || c == ' ' || c == '\t') {
                                            wordsFound++
                                            if(wordsFound > 3) {
                                                break
                                            }
                                        }
                                    }
                                }

                                // add the text around the search string to the result list
                                val substring = text.substring(max(0, prePosExtra), min(text.length, postPosExtra))
                                val targetString = textbox.key.toCharArray().copyOf().concatToString()
                                resultsList.add(SearchSnippet(targetString, substring))
                            }
                        }
                    }
                    // The snapshot is reset after the loop, and a page with no matching boxes
                    // gives null snippets rather than an empty list.
                    page.annotations.reset()
                    resultsList.ifEmpty { null }
                }

                PageSearchResult(pageKey, searchResults, textBoxSnippet).apply {
                    // A group is kept only when the PDF text or some text box matched; otherwise
                    // the page adds nothing.
                    if(searchResults.isNotEmpty() || textBoxSnippet?.isNotEmpty() == true) {
                        // This is an insertion sort by page index. The new group goes before the
                        // first group with a higher page index. Pages can finish out of order, and
                        // the list must stay sorted for the recycler.
                        // Added on the view thread, where the adapter reads the groups and a new
                        // query clears them.
                        post {
                            if (SearchCache.resultGroups.isNotEmpty()) {
                                // keep the groups ordered by page index
                                var pageInsertIndex = 0
                                // Groups with a page index equal to or below the new one are
                                // passed. With groups for pages 2, 5 and 9, a result for page 6
                                // goes in at position 2, giving 2, 5, 6, 9.
                                for (group in SearchCache.resultGroups) {
                                    // A group whose page key no longer resolves counts as page 0.
                                    val pageIndex = SearchCache.currentDocument?.getPageIndex(group.pageKey) ?: 0
                                    if (pageIndex > searchIndex) {
                                        break
                                    }
                                    pageInsertIndex++
                                }
                                SearchCache.resultGroups.add(pageInsertIndex, this)
                            } else {
                                SearchCache.resultGroups.add(this)
                            }
                        }
                        // Set right away, before the posted insert runs, so the refresh count
                        // covers groups that are scheduled, not only those already in the list.
                        resultAdded = true
                    }
                }
            }
        }
        if (resultAdded) {
            resultsSinceUpdate++

            if (resultsSinceUpdate > 5 || updatePeriodCount > 10) {
                resultsSinceUpdate = 0
                updatePeriodCount = 0
                post(
                    SearchRefreshTask(this, 0)
                )
            }
        }
    }

    /**
     * Redraws the status, starts a smooth scroll to the list position, then posts a follow-up task
     * for the same index, so the index must be an adapter position.
     */
    override fun scrollToResult(index: Int) {
        refreshResults()
        resultRecycler?.smoothScrollToPosition(index)
        post(
            DelayedViewTask(this, index, 2)
        )
    }


    /**
     * Only resultsSinceUpdate is cleared here; updatePeriodCount keeps its value until the next
     * refresh.
     */
    override fun onSearchFinished() {
        searchState = SearchStatus.SEARCH_FINISHED
        resultIndex = null
        resultsSinceUpdate = 0
        post(UiTaskRunnable(13, this))
    }

    override fun onSearchCanceled(
        textSearch: PdfTextSearch,
        searchTerm: String
    ) {
        searchState = SearchStatus.CANCELED
        resultIndex = null
        post(
            SearchBadgeTask(this, 0)
        )
    }

    override fun onSearchFailed(
        textSearch: PdfTextSearch,
        error: Error
    ) {
        searchState = SearchStatus.FAILED
        resultIndex = null
        post(
            SearchRefreshTask(this, 1)
        )
    }

    /**
     * Sets WAITING_ANALYSIS without touching resultIndex or the counters.
     */
    override fun waitForAnalysis() {
        searchState = SearchStatus.WAITING_ANALYSIS
        post(
            SearchScrollTask(this, 0)
        )
    }


    /**
     * Only posts a task, so the redraw itself happens later on the view thread.
     */
    fun refreshResults() {
        post(
            SearchBadgeTask(this, 1)
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Views are looked up with safe casts, so a missing or differently typed view leaves its
        // field null and the later ?. calls skip it.
        searchView = findViewById<View>(R.id.id_writing_search_edit) as? CustomSearchView
        searchView?.setSearchActionListener(object : CustomSearchView.SearchActionListener {
            override fun onSearchFocusChanged(cancel: Boolean) {
                // An open text box editor is detached on every focus change; pending search work
                // is canceled only when cancel is set and a search is active.
                if(TextBoxEditorManager.isEditing()) {
                    TextBoxEditorManager.detachEditor()
                }
                if(FileHelper.textSearchActive && cancel) {
                    Log.d("##T Pdfium Task", "cancelAndWait Start")
                    FileHelper.textSearch?.cancelAllOperations()
                    Log.d("##T Pdfium Task", "cancelAndWait Emd")
                    refreshResults()
                }
            }

            override fun onSearchSubmitted(
                query: String?,
                committed: Boolean,
            ): Boolean {
                // A null query is stored as an empty string.
                searchText = (query ?: "").toCharArray().copyOf().concatToString()
                // Scrolling stops and the shared cache and adapter are emptied before the new
                // search task is posted, so the list is empty before the new query's results
                // arrive.
                resultRecycler?.stopScroll()
                SearchCache.clear()
                adapter?.notifyDataSetChanged()
                post(
                    SearchUpdateTask(this@SearchContainerLayout, query, 1)
                )
                return true
            }
        })
        resultContainer = findViewById<View>(R.id.id_search_result_container)
        resultContainer?.visibility = View.GONE
        resultTextView = findViewById<View>(R.id.id_search_result_textview) as? TextView
        (findViewById<View>(R.id.id_writing_result_prevbtn) as? ImageButton)?.setOnClickListener(
            ClickDispatcher(27, this)
        )

        (findViewById<View>(R.id.id_writing_result_nextbtn) as? ImageButton)?.setOnClickListener(
            DelayedClickAction(25, this)
        )

        resultRecycler = findViewById<View>(R.id.id_search_result_recycler) as? RecyclerView
        layoutManager = GridLayoutManager(
            context,
            1
        )
        // layoutManager was assigned just above, so the non-null assertion holds; the adapter also
        // gets this layout as its callbacks.
        adapter = SearchState(
            context,
            layoutManager!!,
            this
        )
        resultRecycler?.adapter = adapter
        resultRecycler?.layoutManager = layoutManager

        (findViewById<View>(R.id.id_writing_search_close) as? ImageButton)
            ?.setOnClickListener(
                ViewClickDispatcher(8, this)
            )

        // Posts a first status redraw once all views are found.
        refreshResults()
    }

    /**
     * A distinct JVM name keeps this setter from clashing with the one Kotlin generates for the
     * actionListener property.
     */
    @JvmName("assignActionListener")
    fun setActionListener(listener: SearchController) {
        actionListener = listener
    }

    /**
     * Named apart from the searchText property setter for the same reason. It does not change
     * searchText; it stops scrolling and posts an update task for the target.
     */
    @JvmName("postSearchText")
    fun setSearchText(target: String?) {
        resultRecycler?.stopScroll()
        post(
            SearchUpdateTask(this, target, 0)
        )
    }

    // --- What the search tasks (app.search.tasks) read and drive ---

    /** The status line shown over the results. */
    val statusView: View? get() = resultContainer
    val statusTextView: TextView? get() = resultTextView
    val resultListAdapter: SearchState? get() = adapter
    val resultRecyclerView: RecyclerView? get() = resultRecycler
    /** The page being searched now, while a search runs. */
    val searchingPageIndex: Int? get() = resultIndex
    /**
     * Zero when no document is open.
     */
    val searchingPageCount: Int get() = SearchCache.currentDocument?.pageCount ?: 0
    val searchListener: SearchController? get() = actionListener

    /** Redraws the status line. */
    fun refreshStatus() = refreshResults()

    /** A picked result changes the "n of total" status, so the status line is redrawn. */
    override fun onPageSelected(position: Int) = refreshResults()
}
