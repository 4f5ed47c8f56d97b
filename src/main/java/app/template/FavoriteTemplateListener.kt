package app.template

import android.view.View
import app.listener.ListType
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem

/** The note editor's side of the favourite template list. */
interface FavoriteTemplateListener {
    /** Key of the favourite being dragged, if any. */
    fun key(): String?

    fun onItemSelected(item: TemplateItem?)

    fun onDragStart(view: View, draggedItem: String, listType: ListType)
}
