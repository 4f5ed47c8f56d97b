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
