package app.annotation.selection

import app.drawing2.PageRect
import app.drawing2.ParagraphBlock

/**
 * Represents a text box object with columns.
 */
class TextBoxObject(
    objKey: String,
    frame: PageRect,
    val columns: List<ParagraphBlock>,
    text: String,
    val fontSize: Double
) : BaseObject(objKey, frame) {
    
    /**
     * The text is copied into a new string, so this snapshot holds its own character data.
     */
    val text: String = String(text.toCharArray())
}
