/*
 * Callback with no arguments that first tells the layout's listener to refresh, then reloads the
 * custom template list.
 */
package app.template

import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import kotlin.jvm.internal.Lambda

class ClearTemplateAction(private val templateCustomLayout: TemplateCustomLayout) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        templateCustomLayout.listener?.onRefresh()
        templateCustomLayout.reloadCustomTemplateList()
    }
}
