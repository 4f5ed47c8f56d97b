/*
 * Passes favorite-list events on to the favorite layout's listener, turns a chosen favorite back
 * into a full template item, and reloads the favorites afterwards.
 */
package app.template

import android.view.View
import app.listener.ListType
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.template.TemplateFavoriteLayout

class TemplateFavoriteActionListener(private val favoriteLayout: TemplateFavoriteLayout) : TemplateFavoriteCallback {

    /**
     * A drag starts only when a view is given. The returned flag tells the caller whether it
     * began.
     */
    override fun target(view: View?, key: String, listType: ListType): Boolean {
        if (view == null) {
            return false
        }
        this.favoriteLayout.listener?.onDragStart(view, key, listType)
        return true
    }

    override fun onItemSelected(item: TemplateFavoriteListItem) {
        // Custom favorites are found by key, built-in ones by section index and asset file name.
        val templateItemWithFileName = if (item.isCustomTemplate) {
            TemplateCustomDataController.findItemByKey(item.key)
        } else {
            TemplateDataController.getTemplateItemWithFileName(item.sectionIndex, item.assetFilename)
        }
        this.favoriteLayout.listener?.onItemSelected(templateItemWithFileName)
        this.favoriteLayout.reloadFavorites()
    }

    override fun onRefresh() {
        this.favoriteLayout.reloadFavorites()
    }
}
