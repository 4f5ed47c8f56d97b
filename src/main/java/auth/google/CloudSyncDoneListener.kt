package auth.google

/** Told when a Drive connect or sync started from the settings has finished. */
interface CloudSyncDoneListener {
    fun onCloudSyncDone()
}
