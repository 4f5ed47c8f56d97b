package app.share

import app.pages.AddPageListener

/** The template picker's answer for [fileKey], handed back to the add-page [listener]. */
class TemplateFileHandler(private val listener: AddPageListener, private val fileKey: String) : (String) -> Unit {
    override fun invoke(templateName: String) {
        listener.onTemplateSelected(fileKey, templateName)
    }
}
