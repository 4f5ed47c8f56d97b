package documents

/** Hears a document, named by its key, being changed or removed. */
interface DocumentIdListener {
    fun onItemUpdated(id: String)
    fun onItemRemoved(id: String)
}
