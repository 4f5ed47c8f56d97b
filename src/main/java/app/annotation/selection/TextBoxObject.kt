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

    /** The text box's key; as a transform's start state, the object it belongs to. */
    val objectId: String get() = objKey
    val startRect: PageRect get() = frame
    val startRuns: List<ParagraphBlock> get() = columns
    val startText: String get() = text
    /** The angle, which the selection snapshot carries in [fontSize]. */
    val startRotation: Double get() = fontSize

    fun getRect(): PageRect = frame
    fun getTextRuns(): List<ParagraphBlock> = columns
    @JvmName("textOf")
    fun getText(): String = text
    fun getRotation(): Double = fontSize

    override fun getObjectType(): Int = app.drawing.model.AnnotationType.textbox.value
}
