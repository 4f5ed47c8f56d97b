package app.grid

import android.graphics.PointF
import java.util.Comparator

// Every kind orders points the same way: 1 when the left point is nearer to the anchor, -1 when
// farther, else 0.
internal class PointDistanceComparatorD(
    private val kind: Int,
    private val anchor: PointF,
) : Comparator<Any> {
    override fun compare(left: Any?, right: Any?): Int {
        val a = left as PointF
        val b = right as PointF
        // Euclidean distance to the anchor, e.g. anchor (2,0) and point (5,4) give 5.
        val distanceA = PointF(a.x - anchor.x, a.y - anchor.y).length()
        val distanceB = PointF(b.x - anchor.x, b.y - anchor.y).length()
        // Equal distances give 0; a farther left point gives -1.
        return distanceB.compareTo(distanceA)
    }
}
