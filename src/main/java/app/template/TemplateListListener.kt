/*
 * Relays events from the custom template list to the layout's listener and builds the add-template
 * popup. Drag, selection and count changes go straight to the listener; selecting an item also
 * looks up its stored data by key and reloads the list. showAddTemplatePopup inflates the popup
 * into the layout's balloon container, wires its clicks to the layout's image and file providers,
 * and places it relative to a given anchor.
 */
package app.template

import android.graphics.Rect
import android.util.Size
import android.view.View
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.ListType
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.template.AddTemplatePopupMenuLayout
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import com.belvirix.flexcilnote.ui.template.TemplateItemClickListener

class TemplateListListener(private val templateCustomLayout: TemplateCustomLayout) {

    fun onListItemAction(view: View?, listType: ListType): Boolean {
        // A null view returns false and starts no drag.
        if (view == null) {
            return false
        }
        templateCustomLayout.listener?.onCustomDragStart(view, listType)
        return true
    }

    fun showAddTemplatePopup(anchorRect: Rect) {
        val popupContainer = templateCustomLayout.ballonPopupContainer
        val rowContext = TemplateCustomLayout.ForwardingImageListener(popupContainer, templateCustomLayout.imageProviderListenerImpl)
        val clickContext = TemplateCustomLayout.ForwardingFileListener(popupContainer, templateCustomLayout.fileProviderListenerImpl)
        val inflatePopup = popupContainer?.inflateContent(
            R.layout.ballon_addtemplate_layout,
            Size(templateCustomLayout.width, templateCustomLayout.height),
            false
        )
        // If the container is missing or inflates another type, no popup is shown.
        val addTemplatePopupMenuLayout = inflatePopup as? AddTemplatePopupMenuLayout
        if (addTemplatePopupMenuLayout != null) {
            addTemplatePopupMenuLayout.setOnItemClickListener(TemplateItemClickListener(templateCustomLayout, rowContext, clickContext))
            val popupContainer2 = templateCustomLayout.ballonPopupContainer
            if (popupContainer2 != null) {
                // Move the anchor into this layout's coordinates before showing the popup.
                val rect = Rect()
                // The anchor is changed in place; e.g. with the layout's visible top at 150 a top
                // of 400 becomes 250, and with a template width of 200 and density 2 both sides
                // move left by 100 - 30 = 70.
                templateCustomLayout.getGlobalVisibleRect(rect)
                anchorRect.top -= rect.top
                anchorRect.bottom -= rect.top
                anchorRect.left -= ((DrawingResources.noteEditTemplateWidth / 2.0f) - (ViewMetrics.density * 15.0f)).toInt()
                anchorRect.right -= ((DrawingResources.noteEditTemplateWidth / 2.0f) - (ViewMetrics.density * 15.0f)).toInt()
                popupContainer2.showContent(anchorRect, addTemplatePopupMenuLayout, DrawingResources.addTemplatePopupSize, false)
            }
        }
    }

    fun onSelectionChanged(index: Int) {
        // Index 0 is treated as a refresh; any other value is passed on as a count.
        if (index == 0) {
            templateCustomLayout.listener?.onRefresh()
        } else {
            templateCustomLayout.listener?.onCountChanged(index)
        }
    }

    fun onItemSelected(item: TemplateCustomListItem) {
        templateCustomLayout.listener?.onItemSelected(TemplateCustomDataController.findItemByKey(item.key))
        templateCustomLayout.reloadCustomTemplateList()
    }
}
