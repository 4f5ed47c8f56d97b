package globalsearch

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import app.pdf.session.CacheRegistry

/**
 * Walks the documents still to search and collects the results of those
 * whose pages have matching content.
 */
class CheckTextInDocsForSyncCoroutine(
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        try {
            // The loop below reads and changes this same list, taking the lock for each access.
            val items = synchronized(viewModel.docsToSearch) { viewModel.docsToSearch }
            // The size is read once, so documents added during the walk are not visited.
            val count = items.size
            var i = 0
            while (i < count) {
                // A stop request ends the walk before the next document, after waiting
                // stopCheckDelayMs.
                if (!viewModel.searchStarted) {
                    delay(viewModel.stopCheckDelayMs)
                    break
                }
                val doc = synchronized(items) { items.getOrNull(i) } ?: break
                // The Boolean in each pair is true while the document is still waiting to be
                // checked; it is set to false once its results are collected.
                if (doc.second) { // still pending
                    val docKey = doc.first
                    val cachedItem = CacheRegistry.findFileItem(docKey)
                    // Documents with no cached file item are skipped and stay pending.
                    if (cachedItem != null) {
                        // Get search result
                        val resultHolder = viewModel.queryDocSearchResults(docKey)

                        // Check the pages on the IO dispatcher after the initial delay
                        val pageJob = CoroutineScope(Dispatchers.IO).async {
                            delay(viewModel.initialDelayMs)
                            viewModel.hasSearchableContent(resultHolder)
                        }
                        // This waits for the page check, so documents are checked one at a time.
                        val hasContent = pageJob.await()

                        if (hasContent) {
                            // searchStarted is checked again because it may have changed while the
                            // page check was running.
                            if (viewModel.searchStarted) {
                                synchronized(items) {
                                    if (i < items.size && items[i] == doc) items[i] = Pair(docKey, false)
                                }
                                viewModel.listener?.onItemRemoved(docKey)
                                viewModel.collectSearchResults(docKey)

                            } else {
                                delay(viewModel.stopCheckDelayMs)
                                break
                            }
                        }
                    }
                }
                i++
            }

        } catch (e: Exception) {
            // Other errors are ignored
            if (e is CancellationException) throw e
        } finally {
            // Notify that searching is done
            viewModel.listener?.onSearchCleared()
        }
    }
}
