package app.belradex

/** The side container's host: supplies the current page index and closes the side area. */
interface IndexProvider {
    /** Index of the page currently shown, or null when no document is open. */
    fun getIndex(): Int?

    fun onCloseRequested()
}
