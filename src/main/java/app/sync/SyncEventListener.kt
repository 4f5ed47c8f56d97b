package app.sync

/**
 * Receives sync requests pushed from outside the screen (cloud messages): [action] is "all",
 * "documents", "overwriting" or "overwritten"; [updatedDocKeys] are the documents changed remotely.
 */
interface SyncEventListener {
    fun onSyncRequested(action: String, updatedDocKeys: List<String>)
}
