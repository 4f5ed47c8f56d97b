package elvetia

/** What the ElveTia list layout tells its host fragment. */
interface DownloadEventListener {
    /** The network-state view's retry was tapped: the contents are fetched again. */
    fun onRetry()

    /** A pdf content was downloaded and imported under [fileName] (its content name). */
    fun onDownloadFinished(fileName: String)

    /** Any content was imported: the host activity is asked to refresh what it shows. */
    fun onActivityActionRequested()
}
