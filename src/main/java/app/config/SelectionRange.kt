/*
 * Holds start and end cursors, both default-constructed, returning them from IoCloser's cursor
 * accessors; also declares two node kinds.
 */
package app.config

import app.render.TreeCursor
import app.selection.IoCloser

class SelectionRange(
    var start: TreeCursor = TreeCursor(),
    var end  : TreeCursor = TreeCursor(),
) : IoCloser() {

    enum class NodeKind {
        annotation,
        scrapText
    }

    override fun endCursor() = end
    override fun startCursor() = start
}
