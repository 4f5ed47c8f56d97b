/*
 * Decides on the IO dispatcher which sync level the global search must run, then starts the
 * matching search on the view model. It loads both config stores, gathers pending documents from
 * the cached file items, and sums the page counts of ready documents whose database record is
 * missing or not marked complete. The level is picked in priority order: DOCUMENT if any such
 * document exists, else PAGE if the file store has pages needing sync, else TEXTBOX if the tool
 * store does, else NONE.
 */
package globalsearch

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.drawing.model.DocumentRegistry
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppConfig

/**
 * Works out which level of the search data needs syncing and starts the matching search.
 */
class InitGlobalSearchCoroutine(
    private val scope: CoroutineScope,
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        // The whole scan runs in a new IO scope and is awaited, so run suspends until the level is
        // known.
        val action = CoroutineScope(Dispatchers.IO).async {
            // Collect all document items
            val allItems = CacheRegistry.fileItems
            // The size is read once, so items added to fileItems after this point are not visited
            // by the loop below.
            val snapshot = allItems.size

            val documentDao = AppConfig.fileStore
            val pageDao = AppConfig.toolStore
            // Reset before summing so that totalCount holds only the unsynced pages found by this
            // run.
            viewModel.totalCount = 0

            // Both stores are loaded before their getNeedSyncPageKeys results decide the level at
            // the end of this block.
            documentDao.load()
            pageDao.load()

            val savedPages = viewModel.repository.getDocumentDao().getAllPages()
            val syncPageCount = if (savedPages.isNotEmpty()) {
                savedPages.size
            } else {
                0
            }
            // Collect the documents to check
            var i = 0
            while (i < snapshot) {
                viewModel.collectPendingDocs(allItems[i])
                i++
            }

            var needsDocumentSync = false
            var docTotalPageCount = 0
            synchronized(viewModel.pendingDocs) {
                for (item in viewModel.pendingDocs) {
                    val documentKey = item.documentKey ?: continue
                    val cachedItem = CacheRegistry.findFileItem(documentKey) ?: continue
                    val registered = DocumentRegistry.documents
                    if (!DocumentRegistry.isReady(item.document?.copyright)) continue

                    // Uses the open session if CacheRegistry has one; otherwise it builds a
                    // session from the cached item, only to read its page count.
                    val doc = CacheRegistry.getSession(documentKey) ?: PdfDocumentSession(cachedItem)
                    val pageCount = doc.pageCount
                    val docDbData = viewModel.repository.getDocument(documentKey)
                    // If reading the flag throws, the document counts as not synced.
                    val isCompleteDocSync = if (docDbData != null){
                        try {
                            docDbData.isCompleteSync
                        } catch (e: Exception) {
                            false
                        }
                    }else{
                        false
                    }
                    // Documents without db data or not fully synced
                    if (docDbData == null || !isCompleteDocSync) {
                        //Document not fully synced yet
                        needsDocumentSync = true
                        //Count total page
                        viewModel.totalCount += pageCount
                    }
                    // Every counted document adds here, synced or not: two ready documents of 10
                    // and 5 pages, with only the first unsynced, give docTotalPageCount 15 and
                    // totalCount 10.
                    docTotalPageCount += pageCount
                }
            }

            Log.d("checkSync","docTotalPageCount : " +docTotalPageCount )
            Log.d("checkSync","saveDaoPageCount : " + syncPageCount)

            if (needsDocumentSync) {
                GlobalSearchViewModel.MatchLevel.DOCUMENT
            } else if (documentDao.getNeedSyncPageKeys().isNotEmpty()) {
                GlobalSearchViewModel.MatchLevel.PAGE
            } else if (pageDao.getNeedSyncPageKeys().isNotEmpty()) {
                GlobalSearchViewModel.MatchLevel.TEXTBOX
            } else {
                GlobalSearchViewModel.MatchLevel.NONE
            }
        }.await()
        // Cleared only once the level is known, before any search starts.
        viewModel.stopRequested = false
        // Start the search for the detected level
        when (action) {
            GlobalSearchViewModel.MatchLevel.DOCUMENT -> {
                viewModel.runDocumentSearch()
            }

            // PAGE starts the same runDocumentSearch as DOCUMENT.
            GlobalSearchViewModel.MatchLevel.PAGE -> {
                viewModel.runDocumentSearch()
            }

            GlobalSearchViewModel.MatchLevel.TEXTBOX -> {
                // Runs the tool store search in the given scope and reloads the document list only
                // when that search returns true.
                val action2 = scope.async {
                    val documentDao = AppConfig.toolStore
                    viewModel.searchDocuments(documentDao)
                }.await()

                if (action2) {
                    viewModel.loadDocumentList()
                }
            }
            else -> {}
        }
    }
}
