package document

/** Hears a document tab being opened or closed in the editor's tab bar. */
interface DocTabChangeListener {
    fun onTabOpened(id: String)
    fun onTabClosed(id: String)
}
