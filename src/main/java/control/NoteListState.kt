package control

/** State shared by the library screen while a note is being created in the background. */
object NoteListState {
    /**
     * True from the start of a note creation until it finishes or is cancelled: the notification
     * bar shows its progress and list reloads wait for it.
     */
    @JvmField
    var isNoteListReloadDisabled: Boolean = false
}
