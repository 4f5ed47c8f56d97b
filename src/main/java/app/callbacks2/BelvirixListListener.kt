/*
 * Connects one section row's inner item list back to its section view holder. It does five things:
 * it names page sizes, forwards product requests, records the picked item, switches which template
 * option tab shows, and checks the selection mode. SectionViewHolder.bind creates a new instance
 * on each bind and passes the same holder as both sectionHolder and holder. The callbacks then
 * reach the listeners that bind stored on that holder.
 */
package app.callbacks2

import android.view.View
import android.widget.LinearLayout
import app.listener.SlideUpShared
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.toSizeText

class BelvirixListListener(
    val sectionHolder: SectionAdapter.SectionViewHolder,
    val sectionItem: SectionItem,
    val holder: SectionAdapter.SectionViewHolder,
    val items: List<SectionItem>
) : RecyclerDataSource {
    /**
     * index picks from items, the whole list of sections, not from this section's entries. For
     * example, index 2 reads the third section's size value and shows it as size text.
     */
    override fun getItemName(index: Int) = NotePageConfigureItem.Size.fromValue(items[index].size).toSizeText()

    override fun clearItems() {
        sectionHolder.productListener?.onProductRequested()
    }

    override fun registerListener(listItem: ListItem) {
        // An unavailable section gets a product request, posted to the row's view so it runs after
        // the current event. An available section has its selection reset, and then the new
        // selection is set only when the item has a resource or asset file.
        TemplateDataController.isAvaiableSection(
            sectionHolder.sectionType,
            sectionItem.sectionId,
            sectionItem.name
        ).let { isAvailable ->

            if (!isAvailable) {

                holder.itemView.post { sectionHolder.productListener?.onProductRequested() }
            } else {

                // Resetting first means an item with neither a resource name nor an asset file
                // leaves the section at -1, and no callback runs.
                sectionItem.selectedIndex = -1
                if (listItem.resourceName != null || listItem.assetFilename != null) {

                    sectionItem.selectedIndex = listItem.index

                    sectionHolder.listener?.onItemRemoved(sectionItem)
                }


            }

        }
    }

    override fun unregisterListener(listItem: ListItem) {
        // Walks the shared template sections and option tabs together by index, so both lists must
        // line up entry for entry. Only the tab whose section id equals listItem.sectionIndex
        // stays visible.
        SlideUpShared.templateSections.forEachIndexed { index, item ->
            val listPlanner = SlideUpShared.optionTabs[index] as LinearLayout
            if (item.sectionId == listItem.sectionIndex) {
                listPlanner.visibility = View.VISIBLE
            } else {
                listPlanner.visibility = View.GONE
            }
        }
    }

    override fun containsItem(subcategory: String): Boolean {
        // With no listener the left side is null, so this returns false.
        return sectionHolder.listener?.selectionMode == subcategory
    }

}
