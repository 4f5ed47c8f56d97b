package app.grid

class GridMap {
    /**
     * Occupied-cell tallies for one grid edge.
     */
    class EdgeCounts {
        var strokeCount: Int = 0
        var startCount: Int = 0
        var endCount: Int = 0
    }

    /**
     * Per-corner occupied-cell tallies.
     */
    class CornerCounts {
        var topLeft: Int = 0
        var topRight: Int = 0
        var bottomLeft: Int = 0
        var bottomRight: Int = 0
    }

    val top = EdgeCounts()
    val bottom = EdgeCounts()
    val side = EdgeCounts()
    val corners = CornerCounts()

    /** The middle-row band that countEdgeOccupancy fills; fitCorner reads it as [side]. */
    val middle: EdgeCounts get() = side
}
