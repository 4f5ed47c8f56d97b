package app.popup

/**
 * Actions of the popup menu over selected PDF text. The editor implements the abstract members;
 * the menu buttons and pen pages call the `on…` names, which forward to the action each button
 * stands for.
 */
interface PopupActionListener {
    /** Highlights the selected text in [color]. */
    fun addHighlight(color: Int)
    /** Masks the selected text in [colorId]. */
    fun addMasking(colorId: Int)
    /** Underlines the selected text with the given stroke width, colour and dash type. */
    fun applyHighlight(alpha: Float, color: Int, tag: Int)
    fun addOutline()
    fun addBookmark()
    /** Hands the selected text to the activity's search. */
    fun sendToActivity()
    /** True when the document's content may not be copied. */
    fun isCopyrighted(): Boolean
    /** Sends the selected text to a translator. */
    fun shareText()
    fun copyText()

    fun onHighlightColorSelected(color: Int) = addHighlight(color)
    fun onMaskingColorSelected(color: Int) = addMasking(color)
    fun onUnderlineSelected(width: Float, color: Int, dashType: Int) = applyHighlight(width, color, dashType)
    fun onMenuActionClick() = addBookmark()
    fun onColorOptionsClick() = addOutline()
    fun onStrokeOptionsClick() = sendToActivity()
    fun onUndo() = copyText()
    fun onRedo() = shareText()
    /** Copying is offered only for content that may be copied. */
    fun isCopyHidden() = isCopyrighted()
}
