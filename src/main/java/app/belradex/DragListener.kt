package app.belradex

import android.graphics.PointF
import android.view.View

/**
 * Links a side list's long-press drag to the item's popup menu: the menu shows on long press and
 * is hidden once the drag leaves the pressed item. Each event has two spellings in the side lists;
 * the lists call the first, whose default forwards to the second, so a listener overrides
 * whichever it uses.
 */
interface DragListener {
    /** The drag left the pressed item: the menu is hidden. */
    fun onPopupHide() = onDragStart()

    fun isPopupShown(): Boolean = canDrag()

    /** The drag ended: the menu is closed. */
    fun onPopupClosed() = onDragEnd()

    fun onLongPress(position: Int, itemView: View) = onDragOver(position, itemView)

    /** Whether a point in list coordinates is still on the pressed item; null is never inside. */
    fun isTouchInside(touchPoint: PointF?): Boolean = isInsideBounds(touchPoint)

    fun onDragStart() {}

    fun canDrag(): Boolean = false

    fun onDragEnd() {}

    fun onDragOver(position: Int, cellView: View) {}

    fun isInsideBounds(coordinates: PointF?): Boolean = false
}
