package app.cloudsync

/** Follows one sync run: its start, the moment documents are written, and its end. */
interface CloudSyncObserver {
    fun onBegin()
    fun onWriteDocs()
    fun onEnd()
}
