package app.template

import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import kotlin.jvm.internal.Lambda

class RefreshTemplateAction(private val templateCustomLayout: TemplateCustomLayout) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Items are reloaded before the redraw so the view shows the new data.
        templateCustomLayout.reloadItems()
        templateCustomLayout.reloadCustomTemplateList()
    }
}
