package popup

/** Answers of the sticker name popup. */
interface StrickerPopupListener {
    /** Returns whether [newName] was taken. */
    fun onRename(newName: String): Boolean

    fun onCancel()

    fun onDismiss()
}
