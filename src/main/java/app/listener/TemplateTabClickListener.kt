/*
 * Handles the three tab actions on the note edit template panel. Option 0 switches to the
 * favourites tab, option 1 hands control to the layout's own template tab selection, and any other
 * option deletes the selected custom templates. Deletion checks each selected key against the
 * protected template file name first. If any selected key matches, a notice popup is shown and
 * nothing is deleted; otherwise the keys go to TemplateCustomDataController with a
 * ClearTemplateAction that reports back to the custom layout.
 */
package app.listener

import android.graphics.Typeface
import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.modalpopup.template.NoticeDeleteTemplatePopupLayout
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import app.template.ClearTemplateAction
import app.control.DrawingResources

/**
 * The option value chooses which of the three actions a click performs.
 */
class TemplateTabClickListener(private val layout: NoteEditLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> {
                // Selection state and font weight change together, so the bold tab is always the
                // selected one, and only the favourites list stays visible.
                layout.templateTab?.isSelected = false
                layout.templateTab?.setTypeface(null, Typeface.NORMAL)
                layout.favoriteTemplateTab?.isSelected = true
                layout.favoriteTemplateTab?.setTypeface(null, Typeface.BOLD)
                layout.customTemplateTab?.isSelected = false
                layout.customTemplateTab?.setTypeface(null, Typeface.NORMAL)
                layout.templateListView?.visibility = View.GONE
                layout.favoriteTemplateLayout?.visibility = View.VISIBLE
                layout.customTemplateLayout?.visibility = View.GONE
                // Reloads the favourites list each time the tab is shown.
                layout.favoriteTemplateLayout?.refreshList()
            }
            1 -> layout.selectTemplateTab()
            else -> {
                // With no custom template layout bound, the delete click does nothing.
                val templateCustomLayout = layout.customTemplateLayout
                if (templateCustomLayout != null) {
                    val customTemplateData = templateCustomLayout.templateListAdapter
                    val customTempList = customTemplateData.selectedKeys
                    // 삭제할 수 없는 템플릿이 선택되어 있으면 안내 팝업을 띄운다
                    val containsProtectedTemplate = customTempList.any {
                        TemplateCustomDataController.findItemByKey(it)?.fileName?.equals(TemplateConstants.protectedTemplateFileName) ?: return
                    }
                    // One protected key among the selection is enough to block the whole deletion,
                    // including the deletable keys.
                    if (containsProtectedTemplate) {
                        val popupElement = templateCustomLayout.modalPopupContainerRef?.get()?.inflateContent(R.layout.modal_popup_notice_delete_template) as? NoticeDeleteTemplatePopupLayout ?: return
                        // The notice popup cannot be closed with the back key.
                        popupElement.allowBackPress = false
                        val popupContainer = templateCustomLayout.modalPopupContainerRef?.get() ?: return
                        ModalPopupContainerLayout.showContent(popupContainer, popupElement, DrawingResources.noteEditDeleteTemplatePageSize)
                    } else {
                        // Deletes the selected keys, passing true as the third argument, and
                        // ClearTemplateAction receives the completion on the custom layout.
                        TemplateCustomDataController.deleteItems(templateCustomLayout.context, customTempList, true, ClearTemplateAction(templateCustomLayout))
                    }
                }
            }
        }
    }
}
