package app.pdf.document

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfTextSearch
import com.belvirix.androidpdfium.PdfTextSearchDelegate

/**
 * One opened PDF attachment of a document (a file under its attachment directory), with the
 * path it was opened from. Pages are loaded once and kept until the holder is closed.
 */
class PdfDocumentHolder(val document: PdfDocument, val path: String) {
    private val pages = HashMap<Int, PdfPage>()
    private var closed = false

    val pageCount: Int get() = if (closed) 0 else document.pageCount

    /** The page at index, loaded on first use; null once closed or for a bad index. */
    fun getPage(index: Int): PdfPage? = synchronized(lock) {
        if (closed || index < 0 || index >= document.pageCount) return null
        pages.getOrPut(index) { document.loadPage(index) ?: return null }
    }

    /** Whether the page index can be loaded; [operation] names the caller for the log. */
    fun isPageAvailable(index: Int, operation: String): Boolean = !closed && index >= 0 && index < document.pageCount

    /** Searches one page for text; results and completion go to the delegate. */
    fun search(index: Int, text: String, delegate: PdfTextSearchDelegate) {
        val search = PdfTextSearch(document)
        search.delegate = delegate
        search.search(text, setOf(index), true, true)
    }

    /** Drops the loaded pages but keeps the document open. */
    fun release() = synchronized(lock) {
        pages.values.forEach { it.close() }
        pages.clear()
    }

    fun close() = synchronized(lock) {
        if (closed) return
        release()
        closed = true
        document.close()
    }

    companion object {
        /** pdfium is not thread safe: page work on any holder runs under this lock. */
        @JvmField
        val lock = Any()
    }
}
