package app.search.tasks

/** What the search panel asks of its host, the side container. */
interface SearchController {
    fun onActionRequested()

    /** The panel is done (a result was taken or it was closed): the host leaves search mode. */
    fun onActionPerformed()

    /** A query to search for; null or empty queries start nothing. */
    fun onSearchSubmitted(str: String?)

    /** The name the search update task submits a query by. */
    fun onSearchRequested(query: String?) = onSearchSubmitted(query)

    /** The panel's close button. */
    fun onClose() = onActionPerformed()
}
