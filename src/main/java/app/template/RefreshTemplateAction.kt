package app.template

import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import kotlin.jvm.internal.Lambda

class RefreshTemplateAction(private val templateCustomLayout: TemplateCustomLayout) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Rebuilds the rows from the stored custom templates and redraws them.
        templateCustomLayout.reloadCustomTemplateList()
    }
}
