package le

import android.graphics.RectF

/**
 * A row of text lines that belong together, with the vertical zones between them that are still
 * free ([intervals]), used to split rows and blocks.
 */
class BaseShape {
    /** Read as a field by SortOrderComparator (mode 3). */
    @JvmField
    var bounds = RectF()
    val lines = ArrayList<FloatPoint>()
    val intervals = ArrayList<Interval>()

    fun addLine(line: FloatPoint) {
        if (lines.isEmpty()) bounds = RectF(line.bounds) else bounds.union(line.bounds)
        lines.add(line)
    }

    /** A free vertical zone from [start] down to [end]. */
    class Interval(var start: Float, var end: Float)
}
