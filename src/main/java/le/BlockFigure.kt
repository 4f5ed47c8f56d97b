package le

import android.graphics.RectF

/** A figure: a cluster of path and image objects placed in a text block. */
class BlockFigure {
    val items = ArrayList<ObjectRegion>()
    var bounds = RectF()
    var hidden = false

    /** Takes over the objects of a cluster. */
    fun addLine(group: FloatPoint) {
        items.addAll(group.items)
    }
}
