package app.pagestore

/**
 * Pages copied in the page manager, waiting to be pasted into this or another document. Holds only
 * keys: the pages are copied from the source document when pasted.
 */
object PagesClipboard {
    /** Document the pages were copied from; null while nothing is copied. */
    var clipboardDocKey: String? = null
        private set

    /** File item of that document, by which its copy policy is looked up. */
    var clipboardSourceKey: String? = null
        private set

    val clipboardPageKeys: ArrayList<String> = ArrayList()

    /** The copied page keys, in document order. */
    val pageKeys: List<String>
        get() = clipboardPageKeys

    /** Null while nothing is copied, so the paste entry can stay hidden. */
    val copiedPages: List<String>?
        get() = if (clipboardPageKeys.isEmpty()) null else clipboardPageKeys

    /** Replaces the clipboard; an empty selection clears it. */
    fun copy(docKey: String, sourceKey: String?, pageKeys: List<String>) {
        clipboardPageKeys.clear()
        clipboardPageKeys.addAll(pageKeys)
        clipboardDocKey = if (pageKeys.isEmpty()) null else docKey
        clipboardSourceKey = if (pageKeys.isEmpty()) null else sourceKey
    }
}
