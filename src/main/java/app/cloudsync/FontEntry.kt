package app.cloudsync

/** Hears of a new push token for this device. */
interface FontEntry {
    fun onTokenReceived(token: String)
}
