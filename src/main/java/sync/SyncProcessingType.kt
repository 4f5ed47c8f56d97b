package sync

/** How the sync engine handed a run back to the editor (SyncProcessingHandler maps it onto the status). */
enum class SyncProcessingType {
    /** A run has started and its state needs showing now. */
    SYNC_NEED_RESOLVE_NOWSTATUS,
    /** The server copy changed under a conflict; the run goes on. */
    SYNC_NEED_RESOLVE_CONFLICT_REDISVER,
    /** The run goes on in the background. */
    SYNC_INBACKGROUNDJOB,
    /** The editor held its UI for the run. */
    SYNC_UIHOLDING
}
