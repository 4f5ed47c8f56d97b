package app.belradex

import android.graphics.PointF
import android.view.View

/**
 * Links a side list's long-press drag to the item's popup menu: the menu shows on long press and
 * is hidden once the drag leaves the pressed item.
 */
interface DragListener {
    /** The drag left the pressed item: the menu is hidden. */
    fun onPopupHide()

    fun isPopupShown(): Boolean

    /** The drag ended: the menu is closed. */
    fun onPopupClosed()

    fun onLongPress(position: Int, itemView: View)

    /** Whether a point in list coordinates is still on the pressed item; null is never inside. */
    fun isTouchInside(touchPoint: PointF?): Boolean
}
