/*
 * Wraps another note-edit-option listener for the writing activity. onApply first fades the
 * activity's modal popup, when there is one, and then forwards to the wrapped listener; dismiss
 * and reset pass straight through. The wrapped listener must not be null, or the first event will
 * throw.
 */
package com.belvirix.flexcilnote.activities;

import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout;
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout;


public final class WritingViewNoteEditOptionListener implements NoteEditOptionLayout.ActionListener {
    public final WritingViewActivity activity;
    public final NoteEditOptionLayout.ActionListener callback;

    @Override // com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout.ActionListener
    public final void onApply() {
        ModalPopupContainerLayout modalPopupContainerLayout = this.activity.modalPopup;
        if (modalPopupContainerLayout != null) {
            // When the modal popup is null, the fade is skipped and only the wrapped listener
            // runs.
            modalPopupContainerLayout.animateFade(false);
        }
        this.callback.onApply();
    }

    @Override // com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout.ActionListener
    public final void onDismiss() {
        this.callback.onDismiss();
    }

    @Override // com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout.ActionListener
    public final void onReset() {
        this.callback.onReset();
    }

    public WritingViewNoteEditOptionListener(WritingViewActivity activity, NoteEditOptionLayout.ActionListener noteEditOptionListener) {
        this.activity = activity;
        this.callback = noteEditOptionListener;
    }
}
