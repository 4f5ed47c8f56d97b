package searchpanel

/**
 * What the search result list tells the side search panel that hosts it.
 */
interface SearchCallbacks {
    /** A result row was selected; [position] is its index in the flat result list. */
    fun onPageSelected(position: Int)
}
