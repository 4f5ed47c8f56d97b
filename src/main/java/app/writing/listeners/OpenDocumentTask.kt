package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Opens a document in the editor's main view. Given a page key and direction it follows a page
 * added by scrolling past either end of the document, and shows the document again at that page.
 */
class OpenDocumentTask private constructor(
    private val fragment: WritingFragment,
    private val docKey: String?,
    private val pageKey: String?,
    private val delta: Int?
) : Runnable {

    /** Opens [docKey], the document shown after the current one left the recent list. */
    constructor(fragment: WritingFragment, docKey: String?) : this(fragment, docKey, null, null)

    constructor(docKey: String, pageKey: String?, fragment: WritingFragment, delta: Int) :
        this(fragment, docKey, pageKey, delta)

    /** A tab chosen in the tab bar: its document opens. */
    constructor(docKey: String, fragment: WritingFragment) : this(fragment, docKey, null, null)

    override fun run() {
        val key = docKey ?: return
        if (delta == null) {
            fragment.openDocumentByKey(key, null, null, false)
            return
        }
        val pdfView = fragment.pdfView ?: return
        pdfView.refreshView()
        val index = pageKey?.let { pdfView.pdfDocumentItem?.indexOfPageKey(it) } ?: -1
        val target = if (index >= 0) index else if (delta <= 0) 0 else pdfView.pageCounts - 1
        pdfView.goToPage(target.coerceAtLeast(0), false)
    }
}
