package clipboard

/** Pages copied for pasting into another document. */
class PageClipboard {
    /** How an update of a document from the clipboard ended. */
    enum class Result { SUCCESS, CANCELLED, FAILED }
}
