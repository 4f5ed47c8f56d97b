package app.share

internal class TemplateSelectCallback(
    private val owner: WritingFileCallback,
    private val templateName: String,
) : (String) -> Unit {
    /**
     * The constructor's templateName is sent as the file key; the invoked argument is the template
     * name.
     */
    override fun invoke(selecteTemplateName: String) {
        owner.onTemplateSelected(
            fileKey = templateName,
            selecteTemplateName = selecteTemplateName,
        )
    }
}
