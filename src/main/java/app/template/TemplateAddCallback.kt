/*
 * Saves a submitted custom template and passes a reload of the layout's list as the callback to
 * each store call. An item key means an existing entry is renamed; otherwise a new template is
 * added, with its file path or with none.
 */
package app.template

import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout

class TemplateAddCallback(private val templateCustomLayout: TemplateCustomLayout) : TemplateSubmitCallback {

    override fun onTemplateSubmit(imgFilePath: String, filePath: String?, name: String, itemKey: String?) {
        if (itemKey != null) {
            TemplateCustomDataController.renameItem(name, itemKey, true) { templateCustomLayout.reloadCustomTemplateList() }
        } else if (filePath != null) {
            TemplateCustomDataController.addCustomTemplate(imgFilePath, filePath, name) { templateCustomLayout.reloadCustomTemplateList() }
        } else {
            TemplateCustomDataController.addCustomTemplate(imgFilePath, null, name) { templateCustomLayout.reloadCustomTemplateList() }
        }
    }
}
