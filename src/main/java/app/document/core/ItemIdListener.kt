package app.document.core

/** Hears work on an item, named by its key, starting and ending. */
interface ItemIdListener {
    fun onStarted(id: String)
    fun onCompleted(id: String)
}
