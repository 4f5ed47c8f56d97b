package app.pagemove

/** Answer of the "go to page" popup. */
interface PageSelectionCallback {
    /** The user chose the zero-based [pageIndex]. */
    fun onPageSelected(pageIndex: Int)

    fun onClosed()
}
