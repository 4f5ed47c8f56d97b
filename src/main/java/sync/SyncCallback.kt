package sync

/** Told when a sync run that the screen asked for has ended. */
interface SyncCallback {
    fun onSyncUICompleted(success: Boolean)
}
