package popup

/** Answers of the sticker name popup. */
interface StrickerPopupListener {
    /** Returns whether [newName] was taken. */
    fun onRename(newName: String): Boolean

    fun onCancel()

    /** The confirmed new name. */
    fun onSubmit(newName: String) {
        onRename(newName)
    }

    fun onDismiss()
}
