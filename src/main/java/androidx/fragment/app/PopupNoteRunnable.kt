package androidx.fragment.app

import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Runnable posted to the popup-note container; [kind] picks the action and fixes the types of
 * [a], [b] and [c]: 4 shows a page of the document already loaded in the popup (fragment, document
 * key, page index or null), 5 shows the dragged tab's page of the popup's own document (fragment,
 * document key, drag listener).
 */
class PopupNoteRunnable(val kind: Int, val a: Any?, val b: Any?, val c: Any?) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                val fragment = a as WritingFragment
                fragment.popupNoteContainer?.showPopupNote(c as Int?, b as String)
            }
            5 -> {
                val fragment = a as WritingFragment
                val dragListener = c as WritingFragment.SidePopupDragListener
                fragment.popupNoteContainer?.showPopupNote(dragListener.pageNumber, b as String)
            }
        }
    }
}
