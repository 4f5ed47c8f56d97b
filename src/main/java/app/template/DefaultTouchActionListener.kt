package app.template

import android.graphics.Rect
import android.view.View
import app.listener.ListType

class DefaultTouchActionListener(private val adapter: TemplateCustomListAdapter) : TouchActionListener {

    override fun onListItemAction(view: View?, listType: ListType) {
        // The "add first page" cell has no list action
    }

    /**
     * A tap on the add cell forwards its rect to the outer listener's add popup.
     */
    override fun showAddTemplatePopup(rect: Rect) {
        adapter.listener?.showAddTemplatePopup(rect)
    }
}
