package listeners

/**
 * Choices of the page navigator's add-page popup.
 */
interface AddPageListener {
    /** Add a page of the document's default template. */
    fun onCreateDefaultPage()

    /** Paste the pages copied before. */
    fun onPastePages()

    /** Add a page from a photo. */
    fun onTakePhoto()

    /** Add a page of template [templateName] from file [fileKey]. */
    fun onTemplateSelected(fileKey: String, templateName: String)

    /** The popup is to close. */
    fun onPopupHide()

    /** Show all templates. */
    fun onTemplateMore()
}
