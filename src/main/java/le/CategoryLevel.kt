package le

import android.graphics.RectF

/** A paragraph of a text block: consecutive lines. */
class CategoryLevel {
    val lines = ArrayList<FloatPoint>()
    var bounds = RectF()

    fun addLine(line: FloatPoint) {
        if (lines.isEmpty()) bounds = RectF(line.bounds) else bounds.union(line.bounds)
        lines.add(line)
    }
}
