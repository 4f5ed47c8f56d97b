/*
 * Applies colour-picker events to the text box currently being edited. A live change only previews
 * the colour. A finished change commits it to the editor's text style, its visible text colour and
 * the shared saved style, and then marks the text dirty. Both paths look up the current editor
 * through TextBoxEditorManager and return when there is none. When the keyboard menu exists, its
 * font colour is kept in step.
 */
package com.belvirix.flexcilnote.activities;

import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout;
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout;

import app.drawing2.TextStyle;
import app.editing.TextBoxEditText;
import app.editing.TextBoxEditorManager;

public final class WritingViewColorListener implements CustomColorChangeLayout.ChangeListener {
    public final WritingViewActivity activity;

    @Override // com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout.ChangeListener
    public final void onColorChanged(int color) {
        TextBoxEditorManager textBoxEditorManager = TextBoxEditorManager.INSTANCE;
        // With no current editor the event is dropped entirely, including the keyboard menu
        // update.
        TextBoxEditText textBoxEditText = TextBoxEditorManager.currentEditor.get();
        if (textBoxEditText == null) {
            return;
        }
        WritingViewActivity writingViewActivity = this.activity;
        EditTextKeyboardCustomMenuLayout editTextKeyboardCustomMenuLayout = writingViewActivity.keyboardMenu;
        if (editTextKeyboardCustomMenuLayout != null) {
            editTextKeyboardCustomMenuLayout.setFontColor(color);
        }
        // Preview only; the editor's stored style is left untouched until onChangeFinished.
        textBoxEditText.setPreviewStyleFontColor(color);
    }

    @Override // com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout.ChangeListener
    public final void onChangeFinished(boolean changed, int color, Float width) {
        TextBoxEditorManager textBoxEditorManager = TextBoxEditorManager.INSTANCE;
        TextBoxEditText textBoxEditText = TextBoxEditorManager.currentEditor.get();
        if (textBoxEditText == null) {
            return;
        }
        WritingViewActivity writingViewActivity = this.activity;
        EditTextKeyboardCustomMenuLayout editTextKeyboardCustomMenuLayout = writingViewActivity.keyboardMenu;
        if (editTextKeyboardCustomMenuLayout != null) {
            editTextKeyboardCustomMenuLayout.setFontColor(color);
        }
        TextStyle textStyle = textBoxEditText.jstyle;
        // A text box without a style first gets the factory default and keeps it, so the colour is
        // written into a style object that stays attached to the editor.
        if (textStyle == null) {
            textStyle = TextStyle.TextStyleFactory.INSTANCE.getDefault();
            textBoxEditText.jstyle = textStyle;
        }
        textStyle.setColor(color);
        textBoxEditText.setTextColor(color);
        // savedStyle is static on TextBoxEditText, so this colour is written to a style shared by
        // every instance, not only this editor.
        TextBoxEditText.savedStyle.setColor(color);
        textBoxEditText.setTextDirtyFlag(true);
    }

    @Override // com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout.ChangeListener
    public final void onStrokeWidthChanged(float width) {
    }

    public WritingViewColorListener(WritingViewActivity writingViewActivity) {
        this.activity = writingViewActivity;
    }
}
