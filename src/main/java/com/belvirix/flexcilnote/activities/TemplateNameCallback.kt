/*
 * Passes the chosen template name, together with the file key given at construction, to the
 * saver's saveTemplate.
 */
package com.belvirix.flexcilnote.activities

class TemplateNameCallback(
    private val owner: WritingViewActivity.TemplateSaver,
    private val fileKey: String
) : Function1<String, Unit> {
    override fun invoke(selecteTemplateName: String) {
        owner.saveTemplate(fileKey, selecteTemplateName)
    }
}
