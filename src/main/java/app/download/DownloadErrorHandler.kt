package app.download

// Error callback of a download group; the message is not used.
class DownloadErrorHandler(
    val manager: GDriveDownloadManager,
) : (String) -> Unit {
    /**
     * Holds the manager but ignores every message, so group errors have no effect.
     */
    override fun invoke(message: String) {
        // Intentionally empty.
    }
}
