package pageedit

/** A request to open the page editor on a document's pages; the same holder as a search's state. */
typealias PageEditRequest = app.listener.SearchState
