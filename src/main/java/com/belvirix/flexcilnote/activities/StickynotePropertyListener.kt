/*
 * Forwards sticky-note popup actions for a popup shown in the activity's slide-up layout: note
 * updates go to the note callback, deletes pass the note key to the text callback, dismissal calls
 * hideAll on the slide-up layout, and cancelling an edit opens the store with "Premium".
 */
package com.belvirix.flexcilnote.activities

import app.purchase.store.StoreLauncher

import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout

import annotation.StickyNote

class StickynotePropertyListener(
    private val noteSavedCallback: (StickyNote?) -> Unit,
    private val textSavedCallback: (String?) -> Unit,
    private val activity: WritingViewActivity
) : StickynotePropertyPopupLayout.StickynoteActionListener {

    override fun onEditCancelled() {
        StoreLauncher.openStore(this.activity, "Premium", true)
    }

    override fun onPopupDismissed() {
        this.activity.slideUpLayout?.hideAll()
    }

    override fun onNoteUpdated(note: StickyNote?) {
        this.noteSavedCallback.invoke(note)
    }

    /** The delete button, once confirmed: the callback gets the note's key. */
    override fun onDeleteNote(noteKey: String?) {
        this.textSavedCallback.invoke(noteKey)
    }
}
