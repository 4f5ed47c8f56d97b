package app.selection

import app.render.TreeCursor

/**
 * A selected range of page content. The base range is empty (no cursors); a text selection
 * (app.config.SelectionRange) answers with its start and end cursors.
 */
open class IoCloser {
    open fun startCursor(): TreeCursor? = null

    open fun endCursor(): TreeCursor? = null
}
