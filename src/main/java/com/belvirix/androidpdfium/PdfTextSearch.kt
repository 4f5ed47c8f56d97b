package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.internal.DefaultDispatcherProvider
import com.belvirix.androidpdfium.internal.DispatcherProvider
import com.belvirix.androidpdfium.internal.SearchHandle
import com.belvirix.androidpdfium.util.Rect
import kotlin.ranges.IntRange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Asynchronous full-text search over a [PdfDocument] with cancellation and per-page updates. */
public class PdfTextSearch
/** Constructor taking an explicit [DispatcherProvider]. */
public constructor(
  public val document: PdfDocument,
  private val provider: DispatcherProvider,
) {
  /** Creates a search bound to [document]. */
  public constructor(document: PdfDocument) : this(document, DefaultDispatcherProvider())

  private val job = Job()
  private val dispatcher = provider.singleThread()
  private val exceptionHandler =
    CoroutineExceptionHandler { _, ex -> delegate?.didFail(this@PdfTextSearch, Error(ex)) }
  private var scope = CoroutineScope(dispatcher + job + exceptionHandler)

  /** Receiver for search lifecycle events. */
  public var delegate: PdfTextSearchDelegate? = null

  /** Maximum number of results collected before the whole search stops. */
  public var maximumNumberOfSearchResults: Int = 600
  /** Range the preview text length is clamped into. */
  public var previewRange: IntRange = IntRange(20, 160)
  /** Match flags forwarded to PDFium. */
  public var compareOptions: Long = 0

  /** Search all pages asynchronously (cancels any in-flight search). */
  public fun search(searchTerm: String) {
    cancelAllOperations()
    delegate?.willStart(this, searchTerm, true)
    scope.launch { startSearch(this, searchTerm, allPagesRange()) }
  }

  /**
   * @param searchTerm The term to search in the entire document
   * @param pagesWithSearchResult pass a set of pages that contain the search term. Will search these
   *   pages first and post updates immediately. The remaining pages are searched afterwards. pass
   *   null to search all the pages.
   * @param exclusive true if only the pages specified by [pagesWithSearchResult] should be
   *   searched. No update will be posted for the remaining pages.
   * @param cancelIncompleteSearch true to cancel the ongoing search, false to continue it.
   */
  public fun search(
    searchTerm: String,
    pagesWithSearchResult: Set<Int>?,
    exclusive: Boolean,
    cancelIncompleteSearch: Boolean,
  ) {
    if (cancelIncompleteSearch) cancelAllOperations()
    delegate?.willStart(this, searchTerm, true)
    if (pagesWithSearchResult == null) {
      scope.launch { startSearch(this, searchTerm, allPagesRange()) }
    } else if (!exclusive) {
      scope.launch {
        // Listed pages are searched first so their updates arrive early, then the rest of the
        // document; both passes run in one coroutine, so a cancel stops both.
        startSearch(this, searchTerm, pagesWithSearchResult)
        startSearch(
          this,
          searchTerm,
          allPagesRange().filter { !pagesWithSearchResult.contains(it) },
        )
      }
    } else {
      scope.launch { startSearch(this, searchTerm, pagesWithSearchResult) }
    }
  }

  private fun allPagesRange(): IntRange = 0 until document.pageCount

  private suspend fun startSearch(
    searchScope: CoroutineScope,
    searchTerm: String,
    pages: Iterable<Int>,
  ) {
    val searchResults = mutableListOf<PdfSearchResult>()
    try {
      for (page in pages) {
        // A non-cancelling check of the job, so a search cancelled between pages stops here and
        // the delegate gets didCancel instead of didFinish.
        if (!(searchScope.coroutineContext[Job]?.isActive ?: true)) throw CancellationException()
        // Native page and text calls are moved onto the main dispatcher, while the loop itself
        // runs on the single-thread dispatcher.
        val pageRef = withContext(provider.main()) { document.loadPage(page) }
        try {
          val textPage = withContext(provider.main()) { pageRef?.textPage }
          if (textPage != null) {
            try {
              val results = mutableListOf<PdfSearchResult>()
              val search =
                withContext(provider.main()) {
                  SearchHandle(textPage, searchTerm, compareOptions, 0)
                }
              try {
                while (withContext(provider.main()) { search.findNext() }) {
                  // The cap counts results from earlier pages plus this page, so the whole search
                  // never collects more than maximumNumberOfSearchResults.
                  if (searchResults.size + results.size >= maximumNumberOfSearchResults) break
                  val length = withContext(provider.main()) { search.count }
                  val startIndex = withContext(provider.main()) { search.resultIndex }
                  val rectPtrs = mutableListOf<Rect>()
                  val rectCount =
                    withContext(provider.main()) {
                      PdfLibrary.nativeTextCountRects(
                        textPage.textPagePtr,
                        startIndex,
                        length,
                      )
                    }
                  withContext(provider.main()) {
                    for (index in 0 until rectCount) {
                      val rect = PdfLibrary.nativeTextGetRect(textPage.textPagePtr, index)
                      if (rect != null) rectPtrs.add(rect)
                    }
                  }
                  val previewLength =
                    maxOf(previewRange.first, minOf(length, previewRange.last))
                  // The preview starts up to 15 characters before the match, clamped at the text
                  // start: startIndex 40 gives location 25, startIndex 9 gives location 0.
                  val location = if (startIndex < 15) 0 else startIndex - 15
                  val afterAdjust = startIndex - location
                  // Widens the preview by the lead-in so the match stays inside it: a length 5
                  // match at index 40 gives previewLength 20, afterAdjust 15 and totalSize 35.
                  val totalSize = previewLength + afterAdjust
                  val preview =
                    withContext(provider.main()) { textPage.getText(location, totalSize) }
                  if (preview != null) {
                    results.add(
                      PdfSearchResult(
                        page,
                        preview,
                        IntRange(location, location + preview.length),
                        IntRange(startIndex, startIndex + length),
                        rectPtrs,
                        document,
                      )
                    )
                  }
                }
                if (results.isNotEmpty()) {
                  withContext(provider.main()) {
                    // Sent once per page and only when that page has matches, on the main
                    // dispatcher.
                    delegate?.didUpdate(this@PdfTextSearch, searchTerm, results, page)
                  }
                }
                searchResults.addAll(results)
              } finally {
                withContext(NonCancellable + provider.main()) { search.close() }
              }
            } finally {
              withContext(NonCancellable + provider.main()) { textPage.close() }
            }
          }
        } finally {
          withContext(NonCancellable + provider.main()) { pageRef?.close() }
        }
        // Equality only holds when the cap was hit on this page, which ends the page loop early;
        // didFinish is still sent with what was collected.
        if (searchResults.size == maximumNumberOfSearchResults) break
      }
      withContext(provider.main()) {
        delegate?.didFinish(this@PdfTextSearch, searchTerm, searchResults, true, true)
      }
    } catch (e: CancellationException) {
      withContext(provider.main()) {
        delegate?.didCancel(this@PdfTextSearch, searchTerm, true)
      }
      // Rethrown so the coroutine ends as cancelled instead of the exception being swallowed.
      throw e
    }
  }

  /** Cancel all in-flight search operations. */
  public fun cancelAllOperations() {
    job.cancelChildren()
  }

  /** Cancel all in-flight search operations and block until they all complete. */
  @Throws(InterruptedException::class)
  public fun cancelAllOperationsAndWait() {
    job.cancelChildren()
    // Every child coroutine is joined after cancellation, so on return no search is still touching
    // the document.
    runBlocking { job.children.forEach { it.join() } }
  }
}
