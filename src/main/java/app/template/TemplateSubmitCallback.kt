package app.template

/** Receives the custom template form's result: a new template, or a rename when [itemKey] is set. */
interface TemplateSubmitCallback {
    fun onTemplateSubmit(imgFilePath: String, filePath: String?, name: String, itemKey: String?)
}
