package app.template

import android.view.View
import app.listener.ListType
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout

/** The note editor's side of the custom template list. */
interface TemplateCustomListener {
    /** Keys of the custom templates captured when a drag started. */
    fun items(): List<String>?

    fun onItemSelected(item: TemplateItem?)

    fun onCustomDragStart(dragView: View, listType: ListType)

    /** The number of selected custom templates changed. */
    fun onCountChanged(count: Int)

    /** The list changed; edit mode ends. */
    fun onRefresh()

    /** A custom template was picked for renaming; edit mode ends. */
    fun onTemplateSelected() = onRefresh()

    fun onSubscribe(listener: TemplateCustomLayout.ListListener)

    fun onDragTarget(listener: TemplateCustomLayout.DragListener)
}
