/*
 * Connects a section list's selection callbacks to NoteEditLayout's template options. Each item
 * callback opens the template option popup for one attribute (orientation, size or colour),
 * passing the item's other current values unchanged. Removal instead applies the item's full
 * option set as the chosen template. Selection state is read from the layout's selected template,
 * so this listener keeps no state of its own.
 */
package app.listener

import android.graphics.Rect
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import app.callbacks2.SectionItem
import app.callbacks2.SelectionController
import app.listener.OptionType as TemplateOptionType

/**
 * SelectionController 인터페이스에 대한 구현,
 * NoteEditLayout 에서 노트 템플릿 옵션을 선택하기 위한 콜백 클래스.
 */
class TemplateSectionListener(private val layout: NoteEditLayout) : SelectionController  {
    override fun isSelectable(index: Int): Boolean {
        // An index is selectable only when it equals the selected template's position in its
        // category; with no selected template, the answer is false.
        return layout.selectedTemplate?.let { templateId ->
            TemplateDataController.getIndexInCategory(templateId.fileName) == index
        } ?: false
    }

    override fun onItemStateChanged(item: SectionItem, position: Int) {
        // The position is passed in the orientation slot, so a change at position 1 asks for
        // orientation 1 with the item's colour and size.
        layout.showTemplateOptionPopup(item.sectionId, item.color, item.size, position, null, TemplateOptionType.OPTION_ORIENTATION)
    }

    override fun onItemBounds(item: SectionItem, rc: Rect) {
        // Only this callback passes the item's bounds, which lets the size popup be placed
        // relative to the item; the others pass null.
        layout.showTemplateOptionPopup(item.sectionId, item.color, item.size, item.orientation, rc, TemplateOptionType.OPTION_SIZE)
    }

    override fun onItemRemoved(item: SectionItem) {
        // Commits the item's section, colour, size, orientation and type as the selected template.
        NoteEditLayout.selectTemplateByOptions(layout, item.sectionId, item.color, item.size, item.orientation, item.type)
    }

    override fun onItemMoved(item: SectionItem, position: Int) {
        // The position replaces the colour value, mirroring how onItemStateChanged puts it in the
        // orientation slot.
        layout.showTemplateOptionPopup(item.sectionId, position, item.size, item.orientation, null, TemplateOptionType.OPTION_COLOR)
    }

    override fun getSelectionMode(): String {
        // Gives an empty string when no template is selected or it has no subCategory.
        return layout.selectedTemplate?.subCategory.orEmpty()
    }
}
