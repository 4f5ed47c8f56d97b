package app.sync

/**
 * Receives sync requests pushed from outside the screen (cloud messages): [action] is "all",
 * "documents", "overwriting" or "overwritten"; [updatedDocKeys] are the documents changed remotely.
 */
interface SyncEventListener {
    fun onSyncRequested(action: String, updatedDocKeys: List<String>)

    /** A change made on the screen ([log] names it), handed to cloud sync as the host logs it. */
    fun onSyncEvent(log: String, isForced: Boolean, callback: app.cloudsync.CloudSyncObserver?) {
        (this as? app.cloudsync.WritingHost)?.onLog(log, isForced, callback)
    }
}
