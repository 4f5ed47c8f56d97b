package paging

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Loads a page of another document into the popup note, for a page dragged from the side
 * navigation onto it. Mode 2 is that drop; the popup shows the page once the document loads.
 */
class PageScrollRunnable(
    private val docKey: String,
    private val pageIndex: Int,
    private val mode: Int,
    private val fragment: WritingFragment
) : Runnable {
    override fun run() {
        if (mode == 2) {
            fragment.popupNoteContainer?.showPopupNote(pageIndex, docKey)
        }
    }
}
