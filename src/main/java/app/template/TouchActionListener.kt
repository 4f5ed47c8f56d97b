package app.template

import android.graphics.Rect
import android.view.View
import app.listener.ListType

/** Gestures on a custom template cell: a long press starts a list action, a tap reports the cell's rect. */
interface TouchActionListener {
    fun onListItemAction(view: View?, listType: ListType)

    fun showAddTemplatePopup(rect: Rect)
}
