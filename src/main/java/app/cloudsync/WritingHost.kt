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
}
