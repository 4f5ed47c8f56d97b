package history

/** One entry of the page history: a page number counted from 1. */
class UndoAction(val page: Int) {
    /** The page's index, counted from 0. */
    val annotationIndex: Int get() = page - 1
}
