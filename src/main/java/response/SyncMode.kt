package response

/** Download state of a digital content item, in the order an item goes through. */
enum class SyncMode {
    NONE,
    QUEUED,
    DOWNLOADING,
    COMPLETED,
}
