/*
 * Connects the font size popup to the active text box. Picking a size sets it on the keyboard menu
 * and as the editor's point size, and the popup reads the current size back from the menu. A pick
 * made with no active editor is ignored.
 */
package com.belvirix.flexcilnote.activities;

import com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizeAdapter;
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout;

import app.editing.TextBoxEditText;
import app.editing.TextBoxEditorManager;

public final class WritingViewFontSizeListener implements FontSizeAdapter.FontSizeListener {
    public final WritingViewActivity activity;

    @Override // com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizePopup.Listener
    public final void onFontSizeSelected(int fontSize) {
        TextBoxEditorManager textBoxEditorManager = TextBoxEditorManager.INSTANCE;
        TextBoxEditText textBoxEditText = TextBoxEditorManager.currentEditor.get();
        if (textBoxEditText == null) {
            return;
        }
        EditTextKeyboardCustomMenuLayout editTextKeyboardCustomMenuLayout = this.activity.keyboardMenu;
        if (editTextKeyboardCustomMenuLayout != null) {
            editTextKeyboardCustomMenuLayout.setFontSize(fontSize);
        }
        // The keyboard menu is optional, but this step needs an editor, which the early return
        // guarantees.
        textBoxEditText.setFontSizePt(fontSize);
    }

    @Override // com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizePopup.Listener
    public final int getCurrentFontSize() {
        EditTextKeyboardCustomMenuLayout editTextKeyboardCustomMenuLayout = this.activity.keyboardMenu;
        if (editTextKeyboardCustomMenuLayout != null) {
            // The menu's size is truncated toward zero, e.g. 12.5 becomes 12.
            return (int) editTextKeyboardCustomMenuLayout.getFontSize();
        }
        // With no keyboard menu, the popup gets the fixed fallback size 23.
        return 23;
    }

    public WritingViewFontSizeListener(WritingViewActivity writingViewActivity) {
        this.activity = writingViewActivity;
    }
}
