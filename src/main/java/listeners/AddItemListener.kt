package listeners

/**
 * Choices of the file navigator's add popup.
 */
interface AddItemListener {
    fun onCreateFolder()

    fun onCreateNote()
}
