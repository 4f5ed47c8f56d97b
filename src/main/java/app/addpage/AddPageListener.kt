package app.addpage

/** Steps of picking a template page for a file of the navigator. */
interface AddPageListener {
    /** File [fileKey] was picked, to add at [pos]. */
    fun onFileSelected(pos: Int, fileKey: String)
    fun onTemplateSelected(fileKey: String, selecteTemplateName: String)
    fun onCancel()
    fun onDismiss()
    fun onDone()
}
