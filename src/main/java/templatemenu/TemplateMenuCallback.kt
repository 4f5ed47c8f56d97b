package templatemenu

/** Choices of the "add custom template" balloon menu. */
interface TemplateMenuCallback {
    /** The menu closed. */
    fun onItemClick()

    /** Make the template from an image. */
    fun onAddTemplateClick()

    /** Make the template from a PDF file. */
    fun onAddBlank()
}
