/*
 * Runs a global text search over documents by indexing each page's PDF text and annotation texts
 * into a repository, then matching stored rows against the current keyword. refreshTask drives a
 * pass: loadDocumentList refills docsToSearch from completed document rows, a hit check runs, and
 * runDocumentSearch walks pendingDocs (filled by collectPendingDocs), writing document and page
 * rows before storing texts through searchPage. Rows are tied together by the combination key of
 * document key and page key. Several writes are launched without being awaited, so short polling
 * helpers wait for rows to appear or disappear before the walk goes on. The stopRequested and
 * searchStarted flags are read between steps to end a pass early.
 */
package globalsearch

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfError
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout

import app.pdf.session.PdfDocumentSession
import app.pdf.session.FileHelper as PdfiumCache
import app.fileitem.FileItem
import filetype.DocumentFormat
import app.drawing.model.DocumentKind as FileItemType
import app.pagestore.PageCacheManager
import app.pdf.document.PdfDocumentHolder as PdfiumFileItem
import app.filemanager.option.AnnotationScope
import app.pdf.settings.NeedSyncPages
import app.pdf.settings.AppConfig as SearchDocumentConfig
import app.document.core.DocumentManager
import app.document.core.SaveMode
import app.document.core.SearchContentHolder
import app.document.core.SearchResultType as SearchContentType
import app.documents.SearchResultAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the search state for one screen: both work lists, the flags, the listener and the progress
 * counter are shared by every pass run through this instance.
 */
class GlobalSearchViewModel(val repository: GlobalSearchRepository) : ViewModel() {
    val initialDelayMs = 100L
    /**
     * Pause taken before each page in searchDocuments and before each indexed document in
     * runDocumentSearch, spacing out the work.
     */
    val pageDelayMs = 500L
    /**
     * Short pause taken after a stop is seen in searchDocuments, or when hasSearchableContent
     * finds searchStarted false.
     */
    val stopCheckDelayMs = 10L
    val timeoutMs = 2000L
    /**
     * Characters of context kept before the keyword by extractSnippet; rightContextLength counts
     * from the keyword's first character, so the keyword itself uses part of it.
     */
    val leftContextLength = 40
    val rightContextLength = 45

    /**
     * Files queued for indexing, read by position in runDocumentSearch; every add and read shown
     * locks on the list itself.
     */
    val pendingDocs = ArrayList<FileItem>()
    /**
     * Pairs of document key and a flag; loadDocumentList only adds pairs whose flag is true.
     */
    val docsToSearch = ArrayList<Pair<String, Boolean>>()

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receives progress, result lists and onItemOpened; when null, progress and results are
     * computed but not reported.
     */
    var listener: SearchDocumentLayout.SearchItemListener? = null

    /**
     * Denominator of the progress percentage in runDocumentSearch; the division is in float, so a
     * zero here gives an infinite or NaN value instead of throwing.
     */
    var totalCount = 0
    /**
     * Set by refreshTask and runDocumentSearch; hasSearchableContent ends its scan as soon as this
     * reads false.
     */
    @JvmField var searchStarted = false
    /**
     * Read between pages in searchDocuments and runDocumentSearch and on each turn of
     * waitDocumentReady, so a stop takes effect only at those points.
     */
    @JvmField var stopRequested = false


    enum class MatchLevel {
        NONE, DOCUMENT, PAGE, TEXTBOX
    }

    /**
     * Keeps the PDF files opened while one document is indexed, keyed by file name, so pages that
     * refer to the same file share one opened document; releaseAll closes them when the document
     * is done.
     */
    class DocumentPdfCache(docKey: String) {
        val cache = ArrayMap<String, PdfiumFileItem>()
        /**
         * Builds a separate String instance with the same characters; this is the key registered
         * with PdfiumCache for the document.
         */
        val docKey: String = String(docKey.toCharArray())

        /**
         * Resolves the page's PDF reference to a file name and page index, then takes the page
         * from the shared PdfiumCache if that file is loaded there, else from this cache, else
         * opens the file; null when the reference is incomplete, the open fails or the page is not
         * available.
         */
        fun loadPage(jPage: DocumentPage, srcPdfDocumentItem: PdfDocumentSession): PdfPage? {
            val documentInfo = srcPdfDocumentItem.document
            val fileName = jPage.getPdfRef()?.getFileName()
            val pdfPageIndex = jPage.getPdfRef()?.getPageIndex()
            if (fileName == null || pdfPageIndex == null) {
                return null
            }

            // A file loaded in the shared cache decides the answer alone: if its page is
            // unavailable, the local cache is not tried.
            val loadedItem = PdfiumCache.findFileItem(fileName)
            if (loadedItem != null) {
                return if (loadedItem.isPageAvailable(pdfPageIndex, "globalSearchOperation")) {
                    loadedItem.getPage(pdfPageIndex)
                } else {
                    null
                }
            }

            // The file is opened only when this cache lacks it and the session has document info;
            // the path is the document's base path joined with the file name.
            var fileItem: PdfiumFileItem? = cache[fileName]
            if (fileItem == null && documentInfo != null) {
                val path = String.format("%s/%s", documentInfo.getBasePath(), fileName)
                // The password stays empty unless the document's map has an entry for this file; a
                // null entry also becomes empty when the file is opened.
                var password: String? = ""
                val passwords = documentInfo.getPasswords()
                if (passwords.containsKey(fileName)) {
                    password = passwords[fileName]
                }
                try {
                    // Opening happens under the shared lock, bracketed by beginLoading and
                    // endLoading; both catch branches call endLoading as well, so a failed open
                    // still ends its loading mark.
                    synchronized(PdfiumCache.lock) {
                        PdfiumCache.beginLoading(path)
                        Log.d("##T Pdfium", String.format("loadPdifiumFileItem in Search  file name in -  %s", path))
                        val pdfDocument = PdfDocument(path, password ?: "", true)
                        Log.d("##T Pdfium", String.format("loadPdifiumFileItem in Search  file name out, %s,", path))
                        PdfiumCache.endLoading(path)
                        val newItem = PdfiumFileItem(pdfDocument, path)
                        fileItem = newItem
                        cache[fileName] = newItem
                    }
                } catch (e: PdfError) {
                    Log.d(
                        "##T Pdfium",
                        String.format("loadPdifiumFileItem in Search - pdferror - file name out, %s,", path)
                    )
                    PdfiumCache.endLoading(path)
                    e.printStackTrace()
                } catch (e: Throwable) {
                    Log.d(
                        "##T Pdfium",
                        String.format("loadPdifiumFileItem in Search - error - file name out, %s,", path)
                    )
                    PdfiumCache.endLoading(path)
                    e.printStackTrace()
                }
            }

            val item = fileItem
            // A page is returned only if the opened file reports that index as available.
            return if (item != null && item.isPageAvailable(pdfPageIndex, "globalSearchOperation")) {
                item.getPage(pdfPageIndex)
            } else {
                null
            }
        }

        /**
         * Closes every file this cache opened and empties it; files taken from the shared
         * PdfiumCache never enter this map, so they are not closed here.
         */
        fun releaseAll() {
            cache.values.forEach { it.close() }
            cache.clear()
        }
    }

    /**
     * Rebuilds the list, then runs the search on the IO dispatcher outside viewModelScope, so the
     * search is not cancelled with the ViewModel: the indexed documents of the list are checked
     * for the query first, then documents not yet indexed are indexed (each reports through
     * onItemOpened when done).
     */
    val refreshTask = object : Runnable {
        override fun run() {
            loadDocumentList()
            // Set before the coroutine starts, so hasSearchableContent in the hit check does not
            // stop on its first item.
            searchStarted = true
            CoroutineScope(Dispatchers.IO).launch {
                CheckTextInDocsForSyncCoroutine(this@GlobalSearchViewModel).run()
                runDocumentSearch()
            }
        }
    }

    /**
     * Stores the annotation texts of each page listed by needSync: each page is marked, its
     * document resolved, and texts not already stored are saved. The page list is cleared after
     * the loop, including after a stop, and any exception is swallowed, so the result is true in
     * every case.
     */
    suspend fun searchDocuments(
        needSync: NeedSyncPages,
    ): Boolean {
        try {
            val pages = needSync.getNeedSyncPageKeys()
            var processedCount = 0
            for (idx in pages.indices) {
                delay(pageDelayMs)
                val (docKey, pageKey) = pages[idx]
                // The page scope maps planner and note documents to NOTES and PDF and directory
                // items to PDFS; any other type value is used as it stands.
                var pageScope = 0
                val combinationKey = makeCombinationKey(docKey, pageKey)
                // Pages with an empty document key or a missing page key are skipped before any
                // write and do not count toward progress.
                if (docKey.isEmpty() || pageKey.isNullOrEmpty()) {
                    continue
                }
                repository.updatePageStatus(combinationKey, SearchContentType.PdfAnnotation)
                val annotationFileItem = DocumentManager.getFileItem(docKey) ?: continue
                val type = annotationFileItem.getType()
                pageScope = when {
                    type == FileItemType.type_planner.value || type == FileItemType.type_note.value ->
                        AnnotationScope.NOTES.value

                    type == FileItemType.type_pdf.value || type == FileItemType.type_directory.value ->
                        AnnotationScope.PDFS.value

                    else -> type
                }

                // An already opened document item is reused; otherwise a fresh session is built
                // from the file item.
                val doc =
                    DocumentManager.getDocumentItem(docKey) ?: PdfDocumentSession(annotationFileItem)
                val pageIndex = doc.getPageIndex(pageKey)
                val pageCaches = PageCacheManager.buildPageCaches(doc)
                val cache = pageCaches[pageKey] ?: continue
                cache.getAnnotationTexts().forEachIndexed { index, annoText ->
                    if (!repository.containsPage(combinationKey, SearchContentType.PdfAnnotation, annoText)) {
                        // The stored page number is one-based, so the page at index 2 is stored as
                        // 3; the text's position in the page's list goes in with it.
                        saveContentAsync(
                            GlobalSearchContentDaoData(
                                SearchContentType.PdfAnnotation,
                                annoText,
                                docKey,
                                pageKey,
                                combinationKey,
                                pageScope,
                                pageIndex + 1,
                                index,
                                0
                            )
                        )
                    }
                }

                // Progress is the share of listed pages done: with 12 pages, the third finished
                // page reports 25.0.
                processedCount++
                val progress = processedCount * 100f / pages.size
                listener?.onProgressChanged(progress)
                // The stop is checked only after a page is done, so the current page is always
                // finished first.
                if (stopRequested) {
                    delay(stopCheckDelayMs)
                    break
                }
            }
            // Runs after a break too, so listed pages that were not reached leave the list as
            // well.
            needSync.clear()
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Stores a page's text only when its page row exists and is in a state other than
     * PASS_BLACKLIST or NONE_SAVE, then moves the row to NONE_SAVE, so a second call for the same
     * page returns false at the check.
     */
    suspend fun searchPage(
        pageKey: String,
        page: PdfPage?,
        doc: PdfDocumentSession,
        pageIndex: Int,
        docKey: String,
        pageScope: Int,
    ): Boolean {
        val pageCaches = PageCacheManager.buildPageCaches(doc)
        val annotationTexts = pageCaches[pageKey]?.getAnnotationTexts()

        val combinationKey = makeCombinationKey(docKey, pageKey)
        val progressCheck = repository.getPage(combinationKey)
        if (progressCheck == null ||
            progressCheck.blackListCheck == SaveMode.PASS_BLACKLIST ||
            progressCheck.blackListCheck == SaveMode.NONE_SAVE
        ) {
            return false
        }

        // 페이지 본문 텍스트 저장
        CoroutineScope(Dispatchers.IO).async {
            // A null page yields no text, and only annotation texts are stored for it.
            val pageText = page?.text
            if (!pageText.isNullOrEmpty()) {
                saveContentAsync(
                    GlobalSearchContentDaoData(
                        SearchContentType.PdfText,
                        pageText,
                        docKey,
                        pageKey,
                        combinationKey,
                        pageScope,
                        pageIndex + 1,
                        0,
                        0
                    )
                )
            }
        }.await()

        // 주석 텍스트 저장
        CoroutineScope(Dispatchers.IO).async {
            // Each annotation text is saved only if the repository does not already hold it for
            // this page, so a rerun does not add duplicates; each await waits for its block, but
            // the insert launched by saveContentAsync can finish later.
            annotationTexts?.forEachIndexed { index, annoText ->
                if (!repository.containsPage(combinationKey, SearchContentType.PdfAnnotation, annoText)) {
                    saveContentAsync(
                        GlobalSearchContentDaoData(
                            SearchContentType.PdfAnnotation,
                            annoText,
                            docKey,
                            pageKey,
                            combinationKey,
                            pageScope,
                            pageIndex + 1,
                            index,
                            0
                        )
                    )
                }
            }
        }.await()

        // Launched without waiting; the state change reaches the repository after this method may
        // have returned.
        savePageAsync(
            GlobalSearchPageDaoData(
                combinationKey,
                pageKey,
                docKey,
                pageIndex + 1,
                SaveMode.NONE_SAVE
            )
        )
        return true
    }

    // 문서 정보가 DB에서 사라질 때까지 최대 60초 대기
    suspend fun waitDocumentReady(docKey: String): Boolean {
        // Polls once a second; returns true on the first poll that finds no indexed row, for
        // example on the third poll if the row vanishes after 2.5 seconds. Returns false after 60
        // polls, or at once if a stop was already requested.
        var retry = 0
        while (!stopRequested && retry < 60) {
            delay(1000L) // 1초 대기 후 다시 확인
            if (!isDocIndexed(docKey)) {
                return true
            }
            retry++
        }
        Log.d("docCheck" , "Fail : ")
        return false
    }

    /**
     * Queries stored rows for the document under the current search options, keeps rows whose text
     * contains the keyword case-insensitively, and reports their snippets with page numbers;
     * nothing is reported when no row matches or any exception occurs.
     */
    fun collectSearchResults(docKey: String) {
        try {
            val keyword = SearchDocumentConfig.searchKeyword
            val searchResultList = querySearchResults(docKey)
            val count = searchResultList.count()
            val resultsList = ArrayList<SearchResultAdapter.PageResult>()
            for (i in 0 until count) {
                val holder = searchResultList.get(i)
                val entry = holder.content ?: continue
                val text = entry.getContent()
                val pageKey = entry.getPageKey()
                val combinationKey = makeCombinationKey(docKey, pageKey)
                // Rows whose page row is missing are dropped from the results.
                val pageData = repository.getPage(combinationKey) ?: continue
                // The page number stored in the page row, one-based as written by searchPage and
                // indexPageText.
                val index = pageData.getPageIndex()
                if (text.contains(keyword, ignoreCase = true)) {
                    val snippet = extractSnippet(text, keyword)
                    if (snippet.isNotEmpty()) {
                        resultsList.add(SearchResultAdapter.PageResult(index, snippet, pageKey))
                    }
                }
            }
            if (resultsList.isNotEmpty()) {
                listener?.onResultsLoaded(docKey, resultsList)
            }
        } catch (e: Exception) {
            return
        }
    }

    fun loadDocumentList() {
        // Read outside the lock; only the clearing and refilling below hold it.
        val pageList = repository.getDocumentDao().getAllDocuments()
        // The list is refilled under its lock, which the search walk takes for each access.
        synchronized(docsToSearch) {
            docsToSearch.clear()
            pageList.forEach {
                // Only documents whose rows are marked complete enter the list, each with the flag
                // true.
                if (it.isCompleteSync()) {
                    docsToSearch.add(Pair(it.getDocumentKey(), true))
                }
            }
        }
    }

    suspend fun runDocumentSearch() {
        // The size is taken once, so documents queued after this point are not walked in this
        // pass.
        val size = pendingDocs.size
        searchStarted = true
        PdfiumCache.reset()
        var processedCount = 0
        for (docIndex in 0 until size) {
            val fileItem = synchronized(pendingDocs) {
                // An emptied queue ends the whole pass, not just this document.
                if (pendingDocs.isEmpty()) null else pendingDocs[docIndex]
            } ?: return

            if (!DocumentFormat.isSupportedVersion(fileItem.getDocumentInfo()?.getFileVersion())) {
                // An unsupported document reports progress but does not raise processedCount.
                val progress = processedCount * 100f / totalCount
                listener?.onProgressChanged(progress)
                continue
            }
            val docKey = fileItem.getDocumentKey() ?: continue
            // A missing update time is stored as 0.0.
            val updatedTime = fileItem.getUpdatedTime() ?: 0.0
            val docFileItem = DocumentManager.getFileItem(docKey) ?: continue

            val documentData = repository.getDocument(docKey)
            val isCompleteSync = if (documentData != null) {
                try {
                    documentData.isCompleteSync()
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }
            // Documents already complete are skipped unless they are listed as needing sync, in
            // which case they are reindexed.
            if (isCompleteSync && !SearchDocumentConfig.globalSearchNeedDocSyncList.docKey.contains(docKey)) {
                continue
            }
            delay(pageDelayMs)

            val type = docFileItem.getType()
            val pageScope = when {
                type == FileItemType.type_planner.value || type == FileItemType.type_note.value ->
                    AnnotationScope.NOTES.value

                type == FileItemType.type_pdf.value || type == FileItemType.type_directory.value ->
                    AnnotationScope.PDFS.value

                else -> type
            }
            // An already opened document item is reused, else a session is built; a document
            // without pages is skipped.
            val doc = DocumentManager.getDocumentItem(docKey) ?: PdfDocumentSession(docFileItem)
            val pages = doc.pages ?: continue

            if (SearchDocumentConfig.globalSearchNeedDocSyncList.docKey.contains(docKey)) {
                Log.d(
                    "deleteCheckDocs",
                    "SearchDocumentConfig.globalSearchNeedDocSyncList.docKey.contains : "
                )
                // A failed delete skips the document, so its old rows stay as they were.
                val deleted = CoroutineScope(Dispatchers.IO).async {
                    // Deletes the old row (and its pages and contents) and unqueues the document.
                    DeleteDocJob(this@GlobalSearchViewModel, docKey).run()
                }.await()
                if (!deleted) {
                    Log.d("deleteCheckDocs", "deleteDocJob : ")
                    continue
                }
            }

            // The document row is written before any page is indexed; after the last page
            // succeeds, saveDocumentAsync writes it again.
            val documentDaoData = GlobalSearchDocumentDaoData(
                docFileItem.getName(),
                docKey,
                pageScope,
                pages.size,
                updatedTime,
                false
            )
            // The job's result decides whether the pages are walked; false skips the document.
            val documentSaved = CoroutineScope(Dispatchers.IO).async {
                DocWriteJob(this@GlobalSearchViewModel, docKey, documentDaoData).run()
            }.await()
            if (!documentSaved) {
                continue
            }

            // One cache per document; its key is registered with the shared PdfiumCache while this
            // document's pages are read.
            val pdfCache = DocumentPdfCache(docKey)
            PdfiumCache.registerSearchDocument(pdfCache.docKey)
            val pageCount = pages.size
            for (pageIdx in 0 until pageCount) {
                // A stop unregisters the document, closes its files and ends the whole pass, so
                // later documents are not walked and the closing 100 percent is not reported.
                if (stopRequested) {
                    CoroutineScope(Dispatchers.IO).launch {
                        if (PdfiumCache.isSearchDocument(pdfCache.docKey)) {
                            PdfiumCache.unregisterSearchDocument(pdfCache.docKey)
                        }
                    }.join()
                    pdfCache.releaseAll()
                    return
                }
                // A missing page counts as processed with no write.
                val jPage = pages.getOrNull(pageIdx)
                if (jPage == null) {
                    processedCount++
                    continue
                }
                val combinationKey = makeCombinationKey(docKey, jPage.getKey())
                val pageKey = jPage.getKey()

                val needSearch = CoroutineScope(Dispatchers.IO).async {
                    // Writes the row of a page that has none (the row searchPage needs), or moves a
                    // page under check one step on; false for pages that need no further work.
                    PageInsertJob(pageIdx, pages, this@GlobalSearchViewModel, combinationKey, docKey, pageKey, pdfCache, documentDaoData).run()
                }.await()
                if (!needSearch) {
                    processedCount++
                    continue
                }

                // Waits for the page row to appear, up to five polls 50 ms apart; a page whose row
                // never appears is counted and skipped.
                val pageWritten = CoroutineScope(Dispatchers.IO).async {
                    pageWriteCheckToCombinationKey(combinationKey)
                }.await()
                if (!pageWritten) {
                    processedCount++
                    continue
                }

                // A null page is still passed on, so its annotation texts get stored even without
                // PDF text.
                val pdfPage = pdfCache.loadPage(jPage, doc)
                val pageSearched = CoroutineScope(Dispatchers.IO).async {
                    searchPage(pageKey, pdfPage, doc, pageIdx, docKey, pageScope)
                }.await()
                if (pageSearched) {
                    // After the last page succeeds, the document is unregistered, listeners are
                    // notified, and the document row is written again, marked complete.
                    if (pageIdx == pages.size - 1) {
                        if (PdfiumCache.isSearchDocument(pdfCache.docKey)) {
                            PdfiumCache.unregisterSearchDocument(pdfCache.docKey)
                        }
                        listener?.onItemOpened(docKey)
                        saveDocumentAsync(documentDaoData)
                    }
                    // processedCount runs across all documents of the pass: with totalCount 40,
                    // the tenth finished page reports 25.0.
                    processedCount++
                    val progress = processedCount * 100f / totalCount
                    listener?.onProgressChanged(progress)
                } else {
                    processedCount++
                }
            }
            // A last page skipped or not searched above leaves the document registered.
            if (PdfiumCache.isSearchDocument(pdfCache.docKey)) {
                PdfiumCache.unregisterSearchDocument(pdfCache.docKey)
            }
            pdfCache.releaseAll()
            // Reported after the last queued document, even if some of its pages were skipped.
            if (docIndex == size - 1) {
                listener?.onProgressChanged(100f)
            }
        }
    }

    /**
     * Returns true on the first text or annotation row containing the keyword case-insensitively;
     * rows without content are passed over, any other content type ends the scan with false, and
     * so does searchStarted turning false.
     */
    suspend fun hasSearchableContent(list: List<SearchContentHolder>): Boolean {
        val keyword = SearchDocumentConfig.searchKeyword
        for (holder in list) {
            if (!searchStarted) {
                delay(stopCheckDelayMs)
                break
            }
            val content = holder.content ?: continue
            val text = content.getContent()
            when (content.getContentType()) {
                SearchContentType.PdfText -> {
                    if (text.contains(keyword, ignoreCase = true)) return true
                }

                SearchContentType.PdfAnnotation -> {
                    if (text.contains(keyword, ignoreCase = true)) return true
                }

                else -> break
            }
        }
        return false
    }


    /**
     * Polls up to five times, 50 ms apart, returning true as soon as the document row exists with
     * a key; false after about 250 ms.
     */
    suspend fun docWriteCheck(docKey: String): Boolean {
        var retry = 0
        while (retry < 5) {
            delay(50)
            if (isDocIndexed(docKey)) {
                return true
            }
            retry++
        }
        Log.d("docCheck" , "Fail : ")
        return false
    }

    /**
     * Joins both keys with an underscore: document "d1" and page "p7" give "d1_p7"; the companion
     * function builds the same string.
     */
    fun makeCombinationKey(docKey: String, pageKey: String): String {
        return String.format("%s_%s", docKey, pageKey)
    }

    /**
     * A directory's matching children are queued and its subdirectories searched in turn, while
     * the directory itself is never queued; a non-directory item is queued without any type check,
     * and a null child list adds nothing.
     */
    fun collectPendingDocs(item: FileItem) {
        if (item.isDirectory()) {
            item.getChildren()?.let { children ->
                children.forEach { child ->

                    if (child.isLockedPdf() || child.isPlanner() || child.isPdf() || child.isDocument()) {
                        // Locking on the list matches the lock runDocumentSearch takes when
                        // reading it.
                        synchronized(pendingDocs) {
                            pendingDocs.add(child)
                        }
                    }
                    if (child.isDirectory()) {
                        collectPendingDocs(child)
                    }
                }
            }
        } else {
            synchronized(pendingDocs) {
                pendingDocs.add(item)
            }
        }
    }

    fun extractSnippet(text: String, keyword: String): String {
        try {
            if (text.isEmpty()) return ""

            // The first case-insensitive occurrence decides the snippet; later ones are ignored.
            val index = text.indexOf(keyword, ignoreCase = true)
            val left = this.leftContextLength
            val right = this.rightContextLength

            // The first branch needs index above 40, so a keyword at index 40 falls to the last
            // branch and keeps all 40 leading characters with no leading dots.
            return when {
                // 1. 키워드 앞 문맥이 긴 경우 앞부분을 잘라내고 "..."을 붙임
                index > left -> {
                    // A keyword at index 100 keeps characters 60 to 99 behind the dots, then up to
                    // 45 characters from the keyword on.
                    val prefix = "..." + text.substring(index - left, index)
                    if (text.length <= index + right) {
                        prefix + text.substring(index, text.length)
                    } else {
                        // With the keyword at 100 in a 300-character text, the result is dots,
                        // characters 60 to 144, then dots; only text longer than the window gets
                        // the trailing dots.
                        prefix + text.substring(index, right + index) + "..."
                    }
                }

                // 2. 키워드가 발견되지 않은 경우
                index == -1 -> {
                    "Not Found"
                }

                // 3. 키워드가 앞쪽에 있는 경우 처음부터 추출
                else -> {
                    // The text from its start is kept: a keyword at index 10 in a 50-character
                    // text returns the whole text, since 50 is at most 55.
                    val prefix = text.substring(0, index)
                    if (text.length <= index + right) {
                        prefix + text.substring(index, text.length)
                    } else {
                        prefix + text.substring(index, right + index) + "..."
                    }
                }
            }
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Launched in viewModelScope on the IO dispatcher, so pending inserts are cancelled when the
     * view model is cleared; the callers shown do not wait on the returned job.
     */
    fun saveContentAsync(content: GlobalSearchContentDaoData): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            repository.insertContent(content)
        }
    }

    /**
     * True only when a row exists and its key is non-empty; an exception while reading the key
     * counts as not indexed.
     */
    fun isDocIndexed(docKey: String): Boolean {
        val documentData = repository.getDocument(docKey)
        try {
            if (documentData != null) {
                val key = documentData.getDocumentKey()
                if (key.isNotEmpty()) {
                    return true
                }
            }
        } catch (e: Exception) {
            // Intentionally ignored
        }
        return false
    }

    /**
     * Same polling as docWriteCheck, for a page row: up to five polls 50 ms apart.
     */
    suspend fun pageWriteCheckToCombinationKey(combinationKey: String): Boolean {
        var retry = 0
        while (true) {
            delay(50)
            val doc = repository.getPage(combinationKey)
            if (doc != null) return true
            retry++
            if (retry >= 5) break
        }

        Log.d("pageCheck" , "Fail : ")
        return false
    }

    /**
     * Chooses the query from the scope and the two options: with both options on, scope ALL reads
     * every content row of the document and any other scope reads by scope; otherwise one type is
     * read, annotation when that option is on, else text, which is also the choice when both are
     * off.
     */
    fun querySearchResults(docKey: String): ArrayList<SearchContentHolder> {
        val searchSetting = SearchDocumentConfig.searchOption
        val textAvailable = searchSetting.isTextEnabled()
        val fileAvailable = searchSetting.isAnnotationEnabled()
        val currentContentType = SearchDocumentConfig.searchScope

        val list = ArrayList<SearchContentHolder>()
        try {
            val result: List<SearchContentHolder> = when (currentContentType) {
                AnnotationScope.ALL -> {
                    when {
                        // True unless both options are on.
                        fileAvailable.and(textAvailable).not() -> {
                            val filterType =
                                when {
                                    fileAvailable -> SearchContentType.PdfAnnotation
                                    else -> SearchContentType.PdfText
                                }
                            repository.getCombinationKeysByType(
                                docKey,
                                filterType
                            )
                        }

                        else -> repository.getAllContents(docKey)
                    }
                }

                else -> {
                    // Scopes other than ALL pass their value to the repository so rows are limited
                    // to that scope.
                    when {
                        fileAvailable.and(textAvailable).not() -> {

                            val filterType =
                                when {
                                    fileAvailable -> SearchContentType.PdfAnnotation
                                    else -> SearchContentType.PdfText
                                }
                            repository.getContentsByTypeAndScope(
                                docKey,
                                filterType,
                                currentContentType.value
                            )
                        }

                        else -> repository.getContentsByPageIndex(
                            currentContentType.value,
                            docKey
                        )
                    }

                }
            }
            list.addAll(result)
        } catch (error: OutOfMemoryError) {
            // On running out of memory the list is returned as it stands, normally empty, and no
            // error reaches the caller.
            System.gc()
        }
        return list
    }

    /** Writes a document's row again once all its pages are indexed: it is marked complete. */
    fun saveDocumentAsync(content: GlobalSearchDocumentDaoData) {
        viewModelScope.launch(Dispatchers.IO) {
            UpdateCompleteSyncDocCoroutine(content, this@GlobalSearchViewModel).run()
        }
    }

    /** Moves an existing page row to another state, keeping the page's stored contents. */
    fun savePageAsync(content: GlobalSearchPageDaoData) {
        viewModelScope.launch(Dispatchers.IO) {
            UpdatePageCoroutine(content, this@GlobalSearchViewModel).run()
        }
    }

    // The names the search jobs call the waits and the query by.
    suspend fun waitDocWrite(docKey: String): Boolean = docWriteCheck(docKey)
    suspend fun waitPageWrite(combinationKey: String): Boolean = pageWriteCheckToCombinationKey(combinationKey)
    fun queryDocSearchResults(docKey: String): ArrayList<SearchContentHolder> = querySearchResults(docKey)

    /** The documents still to be checked for hits, under the name the panel callback uses. */
    val pendingDocKeys: ArrayList<Pair<String, Boolean>> get() = docsToSearch

    // --- The import indexing pass (DocumentManager) writes through these ---

    fun insertDocumentData(data: GlobalSearchDocumentDaoData) = repository.insertDocument(data)

    /**
     * Writes the page row directly on the caller's thread, unlike the launched writes of the
     * search pass.
     */
    fun insertPageData(data: GlobalSearchPageDaoData) = repository.insertPage(data)

    /**
     * Stores a page's PDF text and the text of its text boxes as content rows (text boxes as
     * PdfAnnotation, the type the search's text-box option and hit check read); the stored page
     * number is one-based, as everywhere else in the index.
     */
    fun indexPageText(
        combinationKey: String, pageKey: String, docKey: String, pageIndex: Int,
        text: String, docType: Int, textBoxes: List<annotation.TextBox>
    ) {
        // Empty page text adds no row; this write and those below run on the caller's thread.
        if (text.isNotEmpty()) {
            repository.insertContent(GlobalSearchContentDaoData(SearchContentType.PdfText, text, docKey, pageKey, combinationKey, docType, pageIndex + 1, 0, 0))
        }
        textBoxes.forEachIndexed { index, box ->
            val boxText = box.getText()
            // Empty text boxes are skipped, and a box text already stored for the page is not
            // stored again; the box's position in the list is recorded.
            if (boxText.isNotEmpty() && !repository.containsContent(combinationKey, SearchContentType.PdfAnnotation, boxText)) {
                repository.insertContent(GlobalSearchContentDaoData(SearchContentType.PdfAnnotation, boxText, docKey, pageKey, combinationKey, docType, pageIndex + 1, index, 0))
            }
        }
    }

    /** Marks the document's index as complete once all its pages were handed over. */
    fun finishDocumentIndexing(docKey: String, document: GlobalSearchDocumentDaoData) {
        // Copies the given row with its key set to docKey and the complete flag set; all other
        // fields are kept.
        repository.updateDocument(document.copy(documentKey = docKey, isCompleteSync = true))
    }

    companion object {
        /**
         * Builds the same key as the instance function, for callers that have no view model.
         */
        fun makeCombinationKey(docKey: String, pageKey: String): String = String.format("%s_%s", docKey, pageKey)
    }
}
