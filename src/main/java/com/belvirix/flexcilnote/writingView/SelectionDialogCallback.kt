package com.belvirix.flexcilnote.writingView

/**
 * Run when the bookmark dialog opened from the empty-area menu of a page finishes: the long-press
 * selection is dropped and the editor's popups are refreshed.
 */
class SelectionDialogCallback(private val fragment: WritingFragment) : Runnable {
    override fun run() {
        fragment.clearSelections()
    }
}
