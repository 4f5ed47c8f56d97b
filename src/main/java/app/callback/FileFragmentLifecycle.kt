package app.callback

/** Changes of a file list fragment that its host reflects in the navigation UI. */
interface FileFragmentLifecycle {
    fun onDataChanged()
    fun onSelectionChanged()
    fun onModeChanged()
}
