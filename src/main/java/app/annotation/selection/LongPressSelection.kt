/*
 * Records a long press as a LONGPRESSED selection, holding its own copy of the touch point and
 * handing callers fresh copies.
 */
package app.annotation.selection

import android.graphics.PointF
import app.shape.ShapeObject

class LongPressSelection(objectId: Int, pt: PointF) : ShapeObject() {
    init {
        this.objectId = objectId
    }

    private val point: PointF? = PointF(pt.x, pt.y)

    override fun getSelectionType(): ShapeObject.SelectionType {
        return ShapeObject.SelectionType.LONGPRESSED
    }

    fun getPoint(): PointF {
        return if (point != null) PointF(point.x, point.y) else PointF()
    }
}
