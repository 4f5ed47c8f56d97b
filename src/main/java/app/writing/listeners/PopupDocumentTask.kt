/*
 * Opens a document by key in one of two places: the fragment's popup note container for modes 0
 * and 1, or the main view for any other mode. The two-argument constructor gives mode 2.
 */
package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment

class PopupDocumentTask(
    val fragment: WritingFragment,
    val docKey: String,
    val mode: Int
) : Runnable {

    constructor(docKey: String, fragment: WritingFragment) : this(fragment, docKey, 2)

    override fun run() {
        when (mode) {
            0 -> {
                val container = fragment.popupNoteContainer
                // A null popup container makes this do nothing.
                container?.openNote(null, docKey)
            }
            1 -> {
                fragment.popupNoteContainer?.openNote(null, docKey)
            }
            else -> {
                // Open the document unless it is already the current one
                val pdfView = fragment.pdfView
                val currentDocKey = pdfView?.getCurDocumentKey()
                // A null pdfView gives a null current key, so the document is opened.
                if (docKey != currentDocKey) {
                    fragment.openDocumentByKey(docKey, null, null, false)
                }
            }
        }
    }
}
