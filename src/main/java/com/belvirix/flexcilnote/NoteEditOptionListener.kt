/*
 * Handles the note edit option panel's actions. Dismiss and reset both close the slide-up
 * container and confirm the note edit layout, differing only in the applyPageAll flag they set
 * first.
 */
package com.belvirix.flexcilnote

import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout

class NoteEditOptionListener(
    private val activity: MainActivity,
    private val noteEditLayout: NoteEditLayout
) : NoteEditOptionLayout.ActionListener {
    
    /**
     * Applying only fades out the modal popup; it does not touch the note edit layout.
     */
    override fun onApply() {
        activity.modalPopupContainer?.animateFade(false)
    }
    
    override fun onDismiss() {
        activity.slideUpContainer?.hideWithCallback(null)
        with(noteEditLayout) {
            // The flag must be set before onConfirm, which reads it.
            applyPageAll = false
            onConfirm()
        }
    }
    
    override fun onReset() {
        activity.slideUpContainer?.hideWithCallback(null)
        with(noteEditLayout) {
            applyPageAll = true
            onConfirm()
        }
    }
}
