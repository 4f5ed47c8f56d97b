package pageview

import history.UndoAction
import java.util.Stack

/**
 * A document's page history: pages moved through (back) and pages moved back from (forward),
 * each counted from 1.
 */
class UndoStack {
    val undoActions = Stack<UndoAction>()
    val redoActions = Stack<UndoAction>()

    // The same stacks under the names the page-history handle and undo/redo read.
    val undoStack: Stack<UndoAction> get() = undoActions
    val redoStack: Stack<UndoAction> get() = redoActions
    val backStack: Stack<UndoAction> get() = undoActions
    val forwardStack: Stack<UndoAction> get() = redoActions

    fun isEmpty(): Boolean = undoActions.isEmpty()

    fun pop(): UndoAction = undoActions.pop()

    fun undoCount(): Int = undoActions.size
    fun redoCount(): Int = redoActions.size
    fun backCount(): Int = undoActions.size
    fun forwardCount(): Int = redoActions.size

    /** The index (from 0) of the page at the top of the history, or 0 when it is empty. */
    fun getPageIndex(): Int = if (undoActions.isEmpty()) 0 else undoActions.peek().page - 1
}
