package actions

/**
 * The files navigator's add-item menu, answered by opening the note or folder editor; the menu
 * (listeners.AddItemListener) reaches these through its own names.
 */
interface AddItemListener : listeners.AddItemListener {
    fun showNoteEditLayout()
    fun showFolderEditLayout()

    override fun onCreateNote() = showNoteEditLayout()
    override fun onCreateFolder() = showFolderEditLayout()
}
