package app.template

import android.view.View
import app.listener.ListType

/** Gestures on a favourite template cell: a long press opens its menu, a tap selects it. */
interface TemplateTouchActionListener {
    fun onShowMenu(view: View?, listType: ListType)

    fun onSelected()
}
