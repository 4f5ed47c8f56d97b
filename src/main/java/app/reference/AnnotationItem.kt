package app.reference

/**
 * One undoable edit of a page's annotations. A command either overrides redo/undo, or gives the
 * state after and before the edit through applyNew/applyOriginal.
 */
abstract class AnnotationItem(val documentKey: String, val pageKey: String) {

    /** Makes the edit (again). */
    open fun redo() = applyNew()

    /** Takes the edit back. */
    open fun undo() = applyOriginal()

    /** Puts the page in its state after the edit; commands that override redo do not use it. */
    open fun applyNew() = Unit

    /** Puts the page back in its state before the edit; commands that override undo do not use it. */
    open fun applyOriginal() = Unit

    /** The reference change to sync with the edit; none for edits that touch no references. */
    open fun getSyncAction(): ReferenceAction? = null

    /** The reference change that takes the edit back; none by default. */
    open fun createUndo(): ReferenceAction? = null
}
