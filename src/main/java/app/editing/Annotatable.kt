package app.editing

/**
 * A view that hosts the text box editor ([TextBoxEditText]) as its child and is told when the
 * editor is detached from the text box being edited.
 */
interface Annotatable {
    fun onEditorDetached()
}
