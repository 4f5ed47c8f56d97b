package app.callbacks2

import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem

/**
 * One section in the template picker; selectedIndex -1 means no item is selected.
 */
data class SectionItem(val sectionId: Int,
  val name: String,
  val items: List<ListItem>?,
  var selectedIndex: Int = -1,
  val sectionType: Int,
  val key: String = "",
  val color: Int = TemplateItem.Color.YELLOW.value,
  val size: String = NotePageConfigureItem.Size.STANDARD.value,
  val orientation: Int = NotePageConfigureItem.Orientation.PORTRAIT.value)
{
    /** The picked item's index in the section, under the name the template option listener reads. */
    val type: Int get() = selectedIndex

    /**
     * The note editor's form: [type] is the section type, [archiveKey] the section's store key,
     * [property] the page size value (null for the standard size).
     */
    constructor(
        sectionId: Int, name: String, items: List<ListItem>?, type: Int, archiveKey: String? = null,
        color: Int = TemplateItem.Color.YELLOW.value, property: String? = null,
        orientation: Int = NotePageConfigureItem.Orientation.PORTRAIT.value
    ) : this(
        sectionId, name, items, -1, type, archiveKey ?: "", color,
        property ?: NotePageConfigureItem.Size.STANDARD.value, orientation
    )
}
