package listener

/**
 * Told when the folder export popup's export button is pressed.
 */
interface FolderExportListener {
    /** [fileName] is the name to export under; null keeps the folder's own name. */
    fun onConfirmed(fileName: String?)
    /** The export button's report when the popup keeps the folder's own name. */
    fun onClear() = onConfirmed(null)
}
