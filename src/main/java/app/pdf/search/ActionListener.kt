package app.pdf.search

/**
 * Drives a page-by-page search: each finished page moves on to the next one, and a cancel or
 * failure stops the whole search.
 */
interface ActionListener {
    fun onNextPage()
    fun onCancel()

    /** The page's search finished. */
    fun onComplete() = onNextPage()

    /** The search was cancelled or failed. */
    fun onStop() = onCancel()
}
