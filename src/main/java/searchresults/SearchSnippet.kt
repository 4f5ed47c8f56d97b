package searchresults

/** A text box on a searched page whose text holds the query: its id and the text around the hit. */
class SearchSnippet(val targetId: String, val text: String)
