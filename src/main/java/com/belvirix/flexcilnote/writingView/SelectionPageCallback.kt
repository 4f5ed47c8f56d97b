package com.belvirix.flexcilnote.writingView

/**
 * Run when the outline dialog opened from the empty-area menu of a page closes: the long-press
 * selection that opened it is dropped and the editor's popups are refreshed.
 */
class SelectionPageCallback(private val fragment: WritingFragment) : Runnable {
    override fun run() {
        fragment.clearSelections()
    }
}
