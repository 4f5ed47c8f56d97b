package app.pages

/** Add-page flow of the writing view's page menu: the request, the template picked, the close. */
interface AddPageListener {
    /** Add a page after [selectedIndex] of [fileKey]; the template picker opens first. */
    fun onAddPageRequested(selectedIndex: Int, fileKey: String)

    fun onTemplateSelected(fileKey: String, selecteTemplateName: String)

    fun onCancel()

    fun onDismiss()

    fun onClose()
}
