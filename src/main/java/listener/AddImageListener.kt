package listener

/**
 * Choices of the add-image popup.
 */
interface AddImageListener {
    /** Pick an image from the gallery. */
    fun onAddImageClicked()

    /** Pick an image file. */
    fun onAddImageClick()

    /** Take a photo with the camera. */
    fun onCameraClick()

    /** The popup was closed without a choice. */
    fun onDismiss()
}
