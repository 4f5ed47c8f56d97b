package syncconflict

/** The user's answer when local notes and the cloud copy disagree. */
enum class ConflictChoice {
    CANCEL,
    HIGHPRIORTY_UPLOAD,
    HIGHPRIORTY_DOWNLOAD,
    MERGE
}
