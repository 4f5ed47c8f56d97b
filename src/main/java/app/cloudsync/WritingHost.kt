package app.cloudsync

/**
 * What a screen hosting the library offers to cloud sync: a silent sync request for some
 * documents and recordings, and a log line about a change made on the screen.
 */
interface WritingHost {
    fun requestSilentSync(
        log: String,
        targetDocKeys: List<String>,
        targetRecordingKeys: List<String>,
        observer: CloudSyncObserver?
    )

    fun onLog(log: String, isLogin: Boolean, callback: CloudSyncObserver?)

    /** Documents were changed on the screen (e.g. deleted for good): logged for sync. */
    fun onDocumentAction(log: String, isLogin: Boolean, callback: CloudSyncObserver?) = onLog(log, isLogin, callback)

    /** The document list changed (e.g. "saveDocList"): reported to sync like a logged change. */
    fun onDataChanged(log: String, isLogin: Boolean, callback: CloudSyncObserver?) = onLog(log, isLogin, callback)

    /** A sync asked for from the settings (e.g. "forcedSync"), under the name they call it by. */
    fun startSync(log: String, isForced: Boolean, callback: CloudSyncObserver?) = onLog(log, isForced, callback)
}
