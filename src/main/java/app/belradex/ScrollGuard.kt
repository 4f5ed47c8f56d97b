package app.belradex

/**
 * Held by a page action of the side navigation: keeps the list from scrolling while the action
 * runs and refreshes the list's rows afterwards.
 */
interface ScrollGuard {
    fun lock()

    fun unlock()

    /** The page the action ran on changed: its row is redrawn. */
    fun notifyPageChanged()

    /** Pages were added after the action's page: the next row animates in when bound. */
    fun notifyPagesChanged()
}
