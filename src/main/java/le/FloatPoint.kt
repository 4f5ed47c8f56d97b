package le

import android.graphics.RectF

/** A group of page elements (a text line or a cluster of objects); bounds grow with each one. */
open class FloatPoint {
    val items = ArrayList<ObjectRegion>()
    var bounds = RectF()

    fun add(item: ObjectRegion) {
        if (items.isEmpty()) bounds = RectF(item.bounds) else bounds.union(item.bounds)
        items.add(item)
    }
}
