package control

/** State shared by the library screen while a note is being created in the background. */
object NoteListState {
    /**
     * True from the start of a note creation until it finishes or is cancelled: the notification
     * bar shows its progress and list reloads wait for it.
     */
    @JvmField
    var isNoteListReloadDisabled: Boolean = false

    /** Content id of the document being created, while isNoteListReloadDisabled is set. */
    @JvmField
    var updatingContentId: String? = null
}
