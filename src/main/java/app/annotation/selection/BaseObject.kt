package app.annotation.selection

import app.drawing2.PageRect

/**
 * Base class for selectable objects.
 * Each object holds an identifier and a frame.
 */
open class BaseObject(
    objKey: String,
    frame: PageRect
) {
    /**
     * Both fields are taken as fresh copies, so later changes to the caller's frame object do not
     * move this snapshot.
     */
    val objKey: String = String(objKey.toCharArray())
    val frame: PageRect = PageRect(frame)  // Use copy

    /** The annotation type value of the object (a note unless a subclass says otherwise). */
    open fun getObjectType(): Int = app.drawing.model.AnnotationType.stickyNote.value

    /** The object's key on its page. */
    val key: String get() = objKey
}
