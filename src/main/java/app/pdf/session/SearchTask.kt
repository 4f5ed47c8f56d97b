/*
 * Runs a stepwise text search. Each onNextPage call either ends the run and notifies the listener,
 * or advances the cursor and queues one more step on the weakly held handler, passing this task's
 * callback. onCancel drops pending handler messages, cancels the shared FileHelper search and ends
 * the run.
 */
package app.pdf.session

import android.util.Log
import app.pdf.decode.PdfTaskHandler
import java.lang.ref.WeakReference
import app.pdf.search.ActionListener
import pdfsearch.SearchListener

class SearchTask(pageLimit: Int, _text: String, source: SearchListener?, _pdfTaskHandler: WeakReference<PdfTaskHandler>) {

    val handler: WeakReference<PdfTaskHandler>
    val pageSource: SearchListener?
    val searchText: String
    val startPage: Int
    val pageLimit: Int

    var pageIndices: MutableList<Int>
    var pageCursor: Int
    var matchCount: Int
    val callback = SearchCallback()
    var running: Boolean

    init {
        this.startPage = 0
        this.pageLimit = pageLimit
        this.pageSource = source
        this.searchText = _text.toCharArray().let { chars ->
            String(chars)
        }
        this.pageIndices = mutableListOf()
        // startPage is always 0, so the count starts at 0.
        this.matchCount = this.startPage
        this.pageCursor = 0
        this.running = false
        this.handler = _pdfTaskHandler
    }

    inner class SearchCallback() : ActionListener {
        override fun onCancel() {
            handler.get()?.let { itHandler ->
                itHandler.removeMessages(5)
                Log.d("##T Pdfium Task", "cancelAndWait Start")
                FileHelper.textSearch?.cancelAllOperations()
                Log.d("##T Pdfium Task", "cancelAndWait Emd")
            }
            this@SearchTask.running = false
            this@SearchTask.pageCursor = 0
            this@SearchTask.pageSource?.onSearchFinished()
        }

        override fun onNextPage() {
            var pageCount = 0
            this@SearchTask.pageSource?.getPageCount()?.let { itCount ->
                pageCount = itCount
            }

            // The run stops when the listener reports more than 1000 pages, when matchCount has
            // reached pageLimit, or when a moved cursor sits on the last entry of pageIndices.
            if (pageCount > 1000 || this@SearchTask.matchCount >= this@SearchTask.pageLimit || (this@SearchTask.pageCursor != 0 && this@SearchTask.pageIndices.size - 1 == this@SearchTask.pageCursor)) {
                this@SearchTask.running = false
                this@SearchTask.pageCursor = 0
                this@SearchTask.pageSource?.onSearchFinished()
                return
            }

            // Example with pageLimit 10 and pageIndices [0, 4, 7]: the first call moves the cursor
            // to 1 and queues 4, the second moves it to 2 and queues 7, and the third stops.
            this@SearchTask.matchCount += 1
            this@SearchTask.pageCursor += 1
            var currMatchCount = this@SearchTask.matchCount
            if (this@SearchTask.pageIndices.isNotEmpty() && this@SearchTask.pageIndices.size > this@SearchTask.pageCursor) {
                this@SearchTask.pageIndices[this@SearchTask.pageCursor].let { itCount ->
                    if (itCount <= this@SearchTask.pageLimit) {
                        currMatchCount = itCount
                    }
                }
            }

            this@SearchTask.matchCount = currMatchCount
            // If the handler has been collected, nothing is queued and running is left unchanged.
            handler.get()?.let { itHandler ->
                itHandler.queueSearch(currMatchCount, this@SearchTask.searchText, this@SearchTask.pageSource, this@SearchTask.callback)
                return
            }
        }
    }
}
