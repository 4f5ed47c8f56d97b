/*
 * Hosts the global search panel inside the slide-up container. onFinishInflate wires the result
 * grid, the history list, the search field and the buttons, and attaches to the shared
 * GlobalSearchViewModel, creating it through GlobalSearchManager when none was set. A submitted
 * query goes to performSearch, which resets the rows, adds a title row and schedules the view
 * model's refreshTask; the view model reports back through the SearchDocumentCallback set as its
 * listener and the view getters at the end. Opening a result first sets stopRequested, then waits
 * 500 ms behind the isDelayPending guard. Closing, confirming and cancelling all go through
 * onSlideUpClosed, which stops the search and clears the rows.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.documents.DocsGridListItemAdapter
import app.documents.SearchResultAdapter as GlobalSearchResultAdapter

import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.CustomSearchView
import com.belvirix.flexcilnote.ui.GlobalSearchRecyclerView
import com.belvirix.flexcilnote.ui.SearchTextWatcher

import app.document.core.DocumentManager

import app.fileitem.FileItem

import globalsearch.GlobalSearchViewModel
import globalsearch.InitGlobalSearchCoroutine

import app.ui.history.SearchHistoryAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import app.listener.OpenFilePageRunnable as PageOpenRunnable

import app.passwordinput.EditorActionListener2 as EditorActionListener

/**
 * One instance is the listener for the slide-up container, the grid items and the result adapter;
 * several of these overrides are left empty.
 */
class SearchDocumentLayout constructor(
    context: Context,
    attrs: AttributeSet?
    ) : RelativeLayout(context, attrs), SlideUpContentContainer.ContainerListener, DocsGridListItemAdapter.Listener, GlobalSearchResultAdapter.ResultItemListener, GlobalSearchResultAdapter.SelectionCallback {

    /**
     * Shown while a search is scheduled; performSearch shows it and hides noResultView at the same
     * time.
     */
    @JvmField var loadingView: LinearLayout? = null
    @JvmField var noResultView: LinearLayout? = null
    /**
     * Progress row hidden whenever a result is opened or cancel is pressed, and also by
     * StopSearchRunnable.
     */
    private var progressLoading: LinearLayout? = null
    /**
     * Set from GlobalSearchManager.repository in onFinishInflate unless assigned before; each use
     * goes through a null check, so while it is null the search calls are skipped.
     */
    @JvmField var searchManager: GlobalSearchViewModel? = null
    private var searchingProgressText: TextView? = null
    @JvmField var resultList: GlobalSearchRecyclerView? = null
    private var filterButton: Button? = null
    private var searchView: CustomSearchView? = null
    @JvmField var actionListener: SearchActionListener? = null
    @JvmField var resultAdapter: GlobalSearchResultAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null
    private var historyAdapter: SearchHistoryAdapter? = null
    var optionButton: Button? = null
    /**
     * True during the 500 ms between a tap on a result and its opening; openFileItem and
     * onDocumentPageOpened ignore taps while it is set.
     */
    @JvmField
    var isDelayPending = false
    /**
     * Rows behind resultAdapter: performSearch hands this list to the adapter and clearSearchState
     * empties it.
     */
    @JvmField val items = arrayListOf<GlobalSearchResultAdapter.Item>()
    /**
     * Read from AppConfig.currentScope once, when the view is built; later scope changes reach it
     * only through setFilterType, and updateFilterText must follow for the button label to change.
     */
    private var filterType = app.pdf.settings.AppConfig.currentScope
    private val selectedItems = arrayListOf<Any>()

    interface SearchActionListener {
        fun onFilterClick(button: Button?)
        fun onOptionClick(button: Button?)
        fun onSearchCleared()
        fun onClose()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Does nothing until onFinishInflate has found the filter button.
     */
    fun updateFilterText() {
        filterButton?.let { button ->
            button.text = getFilterTypeText()
        }
    }
    /**
     * Any scope other than PDFS or NOTES, such as ALL, gets the "all" label.
     */
    private fun getFilterTypeText(): String {
        return when (filterType) {
            app.filemanager.option.AnnotationScope.PDFS -> context.resources.getString((R.string.files_filter_pdfs))
            app.filemanager.option.AnnotationScope.NOTES -> context.resources.getString((R.string.files_filter_notes))
            else -> context.resources.getString((R.string.files_filter_all))
        }
    }

    fun setActionListener(listener: SearchActionListener?) {
        this.actionListener = listener
    }

    /**
     * Stops the search before the rows are cleared: stopRequested asks the running search to end,
     * and removing refreshTask keeps a refresh scheduled by performSearch from running after the
     * panel has closed.
     */
    override fun onSlideUpClosed() {
        searchManager?.let {
            it.stopRequested = true
            it.searchStarted = false
        }
        searchManager?.let { it.mainHandler.removeCallbacks(it.refreshTask) }
        clearSearchState()
        actionListener?.onClose()
    }

    /** Back-press close: stops and clears the search as a slide-up close does, then hides the panel. */
    fun hide() {
        onSlideUpClosed()
        visibility = GONE
    }

    /**
     * Opening the panel only notifies the host through onSearchCleared.
     */
    override fun onSlideUpOpened() {
        actionListener?.onSearchCleared()
    }

    /**
     * The lookups below assume the inflated layout holds these ids; the "as LinearLayout" and "as
     * Button" casts throw if a view is missing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // One column, so every result row spans the full width.
        gridLayoutManager = GridLayoutManager(context, 1)

        resultAdapter = GlobalSearchResultAdapter(context)
        resultAdapter?.itemListener = this
        resultAdapter?.selectionListener = this


        resultList = findViewById(R.id.recyclerview_searchlist)
        resultList?.apply {
            // The list's column width is the item width plus its margin; for example, a 300 px
            // item with a 16 px margin gives 316.
            val itemWidth = resources.getDimension(R.dimen.globalsearch_parent_item_width) + resources.getDimension(R.dimen.grid_item_margin)
            gridItemWidth = itemWidth
        }

        resultList?.adapter = resultAdapter
        resultList?.layoutManager = gridLayoutManager
        // Zero change duration makes row updates appear at once, without the change animation.
        resultList?.itemAnimator?.changeDuration = 0
        // A manager assigned before inflation is kept; otherwise GlobalSearchManager is
        // initialised with a new scope on a SupervisorJob, so a failing child job does not cancel
        // its siblings.
        if (searchManager == null ) {
            GlobalSearchManager.initialize(context, CoroutineScope(SupervisorJob()))
            searchManager = GlobalSearchManager.repository
        }
        noResultView = findViewById<View>(R.id.id_noresult_view) as LinearLayout
        loadingView = findViewById<View>(R.id.id_progress_view) as LinearLayout
        searchingProgressText = findViewById(R.id.id_searching_progress)
        progressLoading = findViewById<View>(R.id.progress_loading) as LinearLayout
        // Cancel stops the search and hides progress at once; 500 ms later SearchPreloadTask
        // deletes every stored result row.
        val cancelButton = findViewById<View>(R.id.id_search_progress_cancel_btn) as Button
        cancelButton.setOnClickListener {
            searchManager?.stopRequested = true
            progressLoading?.let {
                if (it.visibility == View.VISIBLE) it.visibility = GONE
            }
            postDelayed(SearchPreloadTask(this), 500)

        }
        // Set before InitGlobalSearchCoroutine is launched, so this panel is already the listener
        // when it runs.
        searchManager?.listener = SearchDocumentCallback(this)
        searchManager?.let {
            // pendingDocs is reached from more than one thread, so it is cleared under its own
            // lock before the IO coroutine starts.
            synchronized(it.pendingDocs) { if (it.pendingDocs.isNotEmpty()) it.pendingDocs.clear() }

            CoroutineScope(Dispatchers.IO).launch { InitGlobalSearchCoroutine(this, it).run() }
        }
        // History rows act on AppConfig.searchHistory directly; idx is the row's position in its
        // entries list.
        historyAdapter = SearchHistoryAdapter(context).apply {
            listener = object : SearchHistoryAdapter.Listener {
                override fun onDelete(idx: Int) {
                    val history = app.pdf.settings.AppConfig.searchHistory
                    // Saves right after removing, so the stored history matches the list on
                    // screen.
                    history.entries.removeAt(idx)
                    history.save()

                    historyAdapter?.notifyDataSetChanged()
                }
                override fun onSelect(idx: Int) {
                    // Picking an entry drops the current rows, records the text as the current
                    // path and puts it in the field.
                    resultAdapter?.clearItems()

                    val text = app.pdf.settings.AppConfig.searchHistory.entries[idx]
                    app.pdf.settings.AppConfig.setCurrentPath(text)
                    searchView?.setText(text)

                    historyAdapter?.notifyDataSetChanged()
                }
            }
        }
        findViewById<RecyclerView?>(R.id.rv_global_search_history)?.adapter = historyAdapter


        searchView = findViewById(R.id.id_search_edit)
        searchView?.let { view ->
            view.searchListener?.apply {
                setOnEditorActionListener(EditorActionListener(view, 3))

                addTextChangedListener(SearchTextWatcher(view))
            }
        }
        searchView?.setSearchActionListener(object : CustomSearchView.SearchActionListener {
            // Blank or whitespace-only text returns false and nothing is searched; "  ab " is
            // trimmed to "ab" and searched.
            override fun onSearchSubmitted(text: String?, isFromAutocomplete: Boolean): Boolean {
                val trimmed = (text ?: "").trim().toString()
                if (trimmed.isEmpty()) return false
                val query = String(trimmed.toCharArray())
                app.pdf.settings.AppConfig.setCurrentPath(query)
                // Autocomplete picks go to the top of history: an existing copy is removed first,
                // so "ab" ends up once, at index 0.
                if (isFromAutocomplete) {
                    val history = app.pdf.settings.AppConfig.searchHistory
                    if (history.entries.contains(query))
                         history.entries.remove(query)

                    history.entries.add(0, query)
                    history.save()
                    searchView?.setText(query)
                    historyAdapter?.notifyDataSetChanged()

                    clearSearchState()

                }

                performSearch(query)
                return true
            }

            override fun onSearchFocusChanged(hasFocus: Boolean) {

            }
        })
         // Clears the adapter's rows and asks the host to close the panel.
         findViewById<Button>(R.id.id_search_cancel_btn)?.setOnClickListener {
             resultAdapter!!.clearItems()
             actionListener?.onClose()
         }
        findViewById<Button>(R.id.id_search_filter_btn)?.let {
            filterButton = it
            it.setOnClickListener { view ->
                actionListener?.onFilterClick(view as Button)
            }
        }
        optionButton = findViewById<Button>(R.id.id_search_option_btn)?.apply {
            setOnClickListener {
                actionListener?.onOptionClick(it as Button)

            }
        }


        // Starts with an empty current path and loads the saved history that the history adapter
        // reads.
        updateFilterText()
        app.pdf.settings.AppConfig.setCurrentPath("")
        app.pdf.settings.AppConfig.searchHistory.load()
    }
    fun setFilterType(type: app.filemanager.option.AnnotationScope) {
        filterType = type
    }
    /**
     * Each call starts from empty state; a query under two characters stops there, so "a" only
     * clears the results while "ab" goes on.
     */
    fun performSearch(query: String) {
        clearSearchState()
        if (query.length < 2) return

        // Each search of two or more characters begins with one TITLE row whose text is empty,
        // inserted at position 0.
        items.add(GlobalSearchResultAdapter.Item(GlobalSearchResultAdapter.ItemType.TITLE, ""))

        resultAdapter?.let {
            it.items = items
            val index = it.items.size
            // After adding one row size is 1, so this notifies position 0.
            if (index > 0)
                it.notifyItemInserted(index - 1)
        }


        resultList?.visibility = VISIBLE
        val config = app.pdf.settings.AppConfig.settingsSnapshot
        // With text and annotation searching both off, the title row stays but no search is
        // scheduled and the loading view is not shown.
        if (!config.searchingText && !config.searchingAnno) return
        noResultView?.visibility = GONE
        loadingView?.visibility = VISIBLE
        // Resets searchStarted and replaces any pending refreshTask, so at most one refresh is
        // pending, timeoutMs after the latest call.
        searchManager?.let {
            it.searchStarted = false
            it.mainHandler.removeCallbacks(it.refreshTask)
            it.mainHandler.postDelayed(it.refreshTask, it.timeoutMs)

        }

    }
    override fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            noResultView?.visibility = GONE
            loadingView?.visibility = GONE
        } else {
            loadingView?.visibility = VISIBLE
        }
    }
    /**
     * noResultView is shown first; performSearch hides it only if the text passes its length and
     * option checks, so one character leaves the no-result view showing.
     */
    fun searchWithCurrentText() {
        val currentText = searchView?.getText() ?: ""
        searchManager?.searchStarted = false
        noResultView?.visibility = VISIBLE
        performSearch(currentText)
    }
    /**
     * Only PDF items can be selected in the results.
     */
    override fun canSelectItem(item: FileItem): Boolean {
        return DocumentManager.isPdf(item)
    }
    /**
     * Stops the search, then debounces: a second tap within the 500 ms window is dropped.
     */
    override fun openFileItem(fileItemKey: String) {
        searchManager?.stopRequested = true
        progressLoading?.let {
            if (it.visibility == VISIBLE) it.visibility = GONE
        }
        if (isDelayPending) return
        isDelayPending = true

        postDelayed({
            isDelayPending = false
            // A key that resolves to a directory only clears the results.
            val fileItem = DocumentManager.findDirectory(fileItemKey, true)
            if (fileItem?.isDirectory() == true) {
                clearSearchState()
            } else {
                searchManager?.let {
                    if (it.stopRequested) {
                       progressLoading?.let {
                            if (it.visibility == VISIBLE) it.visibility = GONE
                        }
                    }
                }

                // tryOpen gives a success flag and an optional message; on failure the message is
                // shown as a toast, or the generic cannot-open string when it is null. On success
                // the document opens only if the context is a MainActivity.
                val (flag, failMsg) = DocumentManager.tryOpen(fileItemKey)
                if (!flag) {
                    (failMsg?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT) }
                        ?: Toast.makeText(
                            context,
                            R.string.error_cant_open_file_key,
                            Toast.LENGTH_SHORT
                        ))
                        .show()
                    return@postDelayed
                } else {
                    (context as? MainActivity)?.openDocument(
                        fileItemKey,
                        null,
                        object : Function0<Unit> {
                            override fun invoke() {

                            }
                        }
                    )
                }
            }
        }, 500)
    }

    /**
     * Same stop and 500 ms debounce as openFileItem; PageOpenRunnable gets the document key, page
     * index i and page key.
     */
    override fun onDocumentPageOpened(i: Int, docKey: String, pageKey: String) {
        searchManager?.let { it.stopRequested = true }
        progressLoading?.let {
            if (it.visibility == VISIBLE) it.visibility = GONE
        }
        if (isDelayPending) return // 딜레이 동안 중복 탭 방지
        isDelayPending = true
        postDelayed(PageOpenRunnable(this, docKey, i, pageKey), 500)
    }

    override fun onItemLongPressed(fileItemKey: String) {

    }

    override fun onViewItemClicked(
        view: View?,
        key: String
    ) {

    }

    override fun onPageThumbnailClicked(view: DocsPageThumbnailImageView?, key: String) {
    }

    override fun onKeyToggled(key: String, isSelected: Boolean) {

    }

    /**
     * Selection from the result adapter takes the same debounced path as a tap.
     */
    override fun onFileItemSelected(fileItemKey: String) {
        openFileItem(fileItemKey)
    }

    /**
     * Needs onFinishInflate to have run, since resultAdapter is dereferenced with !! and throws
     * while null. Selected items, adapter rows and items are emptied together.
     */
    fun clearSearchState() {
        selectedItems.clear()
        resultAdapter!!.clearItems()
        items.clear()
    }

    interface SearchItemListener {
        /** The document [key] has just been indexed: it joins the documents a search checks. */
        fun onItemOpened(key: String)

        fun onResultsLoaded(path: String, items: ArrayList<GlobalSearchResultAdapter.PageResult>)
        fun onItemRemoved(path: String)
        fun onSearchCleared()
        fun onProgressChanged(fraction: Float)
    }
    /**
     * Deletes every stored row through the view model's DAO on the IO dispatcher, inside
     * viewModelScope, so the work is cancelled with the view model.
     */
    class SearchPreloadTask(private val searchTab: SearchDocumentLayout) : Runnable {
        override fun run() {
            searchTab.searchManager?.let { manager ->
                manager.viewModelScope.launch(Dispatchers.IO) { manager.repository.dao.deleteAll() }
            }
        }
    }

    // --- The panel's closing through the slide-up container ---

    /** The panel has no done action: confirming or cancelling both end the search. */
    override fun onConfirm() = onSlideUpClosed()
    override fun onCancel() = onSlideUpClosed()

    // --- Document grid rows, under the names of the result adapter's callbacks ---

    override fun onItemAction(view: View, action: String) = onViewItemClicked(view, action)
    /**
     * Selection changes go to onKeyToggled, which does nothing.
     */
    override fun onSelectChanged(action: String, selected: Boolean) = onKeyToggled(action, selected)
    override fun onThumbnailAction(thumbnailView: DocsPageThumbnailImageView, action: String) =
        onPageThumbnailClicked(thumbnailView, action)
    /**
     * No grid item shows a marker.
     */
    override fun shouldShowMarker(item: FileItem): Boolean = false
    /**
     * Opening from the grid goes through the same debounced openFileItem.
     */
    override fun onFileOpened(fileUrl: String) = onFileItemSelected(fileUrl)
    override fun onFileDeleted(deletedFileName: String) {
        // Search results are not deleted from the panel.
    }

    // --- What the search callbacks and tasks reach ---

    fun getItems(): ArrayList<GlobalSearchResultAdapter.Item> = items
    fun getNoResultView(): LinearLayout? = noResultView
    fun getLoadingView(): LinearLayout? = loadingView
    fun getProgressLoading(): LinearLayout? = progressLoading
    fun getSearchingProgressText(): TextView? = searchingProgressText

    /** Searches the current text again, as after a scope or option change. */
    fun refreshSearch() = searchWithCurrentText()

    /** Runs once a stop request has had time to reach the running search: results are dropped. */
    class StopSearchRunnable(private val layout: SearchDocumentLayout) : Runnable {
        // Hides the progress row and empties all result state; as with clearSearchState, the
        // adapter must already exist.
        override fun run() {
            layout.getProgressLoading()?.visibility = GONE
            layout.clearSearchState()
        }
    }
}
