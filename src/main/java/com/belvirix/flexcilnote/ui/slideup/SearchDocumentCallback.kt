/*
 * Reacts to events from a document search layout. Opening a document queues it for searching.
 * Results, removals, clearing and progress become tasks posted to the layout with short delays, so
 * the view changes run later on the UI thread. Progress shows a loading indicator and formatted
 * text until it reaches exactly 100, when the indicator is hidden.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import app.fileitem.FileItem
import app.listener.SearchDocumentInsertTask
import app.listener.SearchTagAddRunnable
import app.documents.SearchResultAdapter
import app.pdf.settings.AppConfig
import com.belvirix.flexcilnote.edu.R
import globalsearch.CheckTextInDocsForSyncCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchDocumentCallback(private val searchLayout: SearchDocumentLayout) : SearchDocumentLayout.SearchItemListener {

    override fun onItemOpened(docKey: String) {
        val searchManager = searchLayout.searchManager
        if (searchManager != null) {
            // The contains check and the add run under the list's lock, as the search walk does.
            val docsToSearch = searchManager.pendingDocKeys
            // Both flags are checked, so a key already queued in either state is not added a
            // second time.
            val pair = Pair(docKey, true)
            val pairFalse = Pair(docKey, false)
            synchronized(docsToSearch) {
                if (!docsToSearch.contains(pair) && !docsToSearch.contains(pairFalse)) {
                    docsToSearch.add(Pair(docKey, true))
                }
            }
        }
        // The sync text check starts only when the current path has at least two characters. It
        // runs on the IO dispatcher, away from the UI thread.
        if (AppConfig.getCurrentPath().length >= 2) {
            val syncManager = searchLayout.searchManager
            if (syncManager != null) {
                CoroutineScope(Dispatchers.IO).launch { CheckTextInDocsForSyncCoroutine(syncManager).run() }
            }
        }
    }

    override fun onResultsLoaded(docKey: String, searchResult: ArrayList<SearchResultAdapter.PageResult>) {
        // The results are inserted one second later, not immediately.
        searchLayout.postDelayed(SearchDocumentInsertTask(searchLayout, searchResult, docKey), 1000L)
    }

    override fun onItemRemoved(docKey: String) {
        searchLayout.postDelayed(SearchTagAddRunnable(searchLayout, docKey), 100L)
    }

    override fun onSearchCleared() {
        // The no-result view is shown only when exactly one item remains in the layout's list.
        if (searchLayout.getItems().size == 1) {
            searchLayout.postDelayed(ShowResultRunnable(searchLayout), 10L)
        }
    }

    override fun onProgressChanged(progress: Float) {
        // Only exactly 100.0f counts as finished; any other value, including one above 100, posts
        // another status update.
        if (progress != 100.0f) {
            val updater = SyncStatusUpdater(searchLayout, progress)
            searchLayout.postDelayed(updater, 100L)
        } else {
            searchLayout.postDelayed(HideProgressRunnable(searchLayout), 100L)
        }
    }

    private class ShowResultRunnable(private val layout: SearchDocumentLayout) : Runnable {
        override fun run() {
            layout.getNoResultView()?.visibility = View.VISIBLE
            layout.getLoadingView()?.visibility = View.GONE
        }
    }

    private class SyncStatusUpdater(private val layout: SearchDocumentLayout, private val progress: Float) : Runnable {
        override fun run() {
            val loading = layout.getProgressLoading()
            // The indicator is made visible only when it exists and is not already visible.
            if (loading == null || loading.visibility != View.VISIBLE) {
                layout.getProgressLoading()?.visibility = View.VISIBLE
            }
            val format = layout.resources.getString(R.string.searched_sync_fmt)
            // The progress is passed as a Float to the searched_sync_fmt format.
            layout.getSearchingProgressText()?.text = String.format(format, progress)
        }
    }

    private class HideProgressRunnable(private val layout: SearchDocumentLayout) : Runnable {
        override fun run() {
            layout.getProgressLoading()?.visibility = View.GONE
        }
    }
}
