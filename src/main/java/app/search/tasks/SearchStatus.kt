package app.search.tasks

/**
 * Where the in-document text search stands; the side panel's status line is drawn from it.
 */
enum class SearchStatus {
    NONE,
    WAITING_ANALYSIS,
    SEARCHING,
    SEARCH_FINISHED,
    CANCELED,
    FAILED
}
