/*
 * Holds the given PointF itself, not a copy, as a replaceable position.
 */
package app.grid

import android.graphics.PointF

class PointHolder (
    vertex: PointF,
) {
    @JvmField
    var position: PointF = vertex
}
