/*
 * Forwards the received string to onTemplateSelected, paired with the stored template name.
 */
package app.braronor.callbacks

class TemplateSelectFunction(val owner: SlideUpFileCallback , val templateName : String)
			: (String) -> Unit{
	override fun invoke(it: String) {
		owner.onTemplateSelected(templateName , it)
	}
}
