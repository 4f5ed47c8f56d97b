/*
 * A row and column grid position that measures straight-line distance to another cell and tests
 * whether two cells are joined through occupied blocks. isConnectedTo scales both cells to block
 * coordinates and hands a unit-step direction to isClearLine. isClearLine then walks recursively
 * by diagonal, horizontal-only or vertical-only steps, entering only interior blocks that
 * hasOccupiedNeighbor reports as holding an occupied tile.
 */
package app.grid

import android.graphics.PointF
import kotlin.math.abs

class GridCell(
        var row: Int,
        var column: Int
) {
    /**
     * Euclidean distance in cell units; a cell 3 columns and 4 rows away gives 5.
     */
    fun distanceTo(cell: GridCell): Float {
        return (PointF((cell.column - column).toFloat(), (cell.row - row).toFloat())).length()
    }

    // Walks block by block from this cell towards endCell, stepping only through blocks that contain occupied tiles
    fun isConnectedTo(map: List<List<MapTile>>, endCell: GridCell?): Boolean {
        endCell ?: return false
        val b = 12 / BlockGrid.blockCount
        val startX = column.toFloat()/b
        val startY = row.toFloat()/b
        val endX = endCell.column.toFloat()/b
        val endY = endCell.row.toFloat()/b
        val dx1 = endX - startX
        val dy1 = endY - startY
        val maxD = Math.max(abs(dx1), abs(dy1))
        // Dividing by the larger axis distance makes one step component ±1 and the other smaller.
        // If both cells scale to the same point, maxD is zero and the steps become NaN, but
        // isClearLine returns true at its first check before using them.
        val dx = dx1 / maxD
        val dy = dy1 / maxD
        return isClearLine(map, dx, dy, startX, startY, endX, endY, 0)
    }
    companion object {
        @JvmStatic
        fun isClearLine(map: List<List<MapTile>>, dx: Float, dy: Float, x: Float, y: Float, endX: Float, endY: Float, prevDeviation: Int): Boolean {
            // Horizontal-only steps lower the deviation and vertical-only steps raise it, so the
            // walk may drift at most one step to either side of the diagonal before this check
            // rejects it.
            if (prevDeviation !in -1..1) {
                return false
            }
            val curX = x.toInt()
            val curY = y.toInt()
            // Reaching the end block counts as success; blocks are compared by their truncated
            // coordinates.
            if (curX == endX.toInt() && curY == endY.toInt()) {
                return true
            }
            // Upper bound for block indices, since only blocks 1 until b are entered. With
            // blockCount 4, the block size is 3, b is 12 / 3 - 1 = 3, and only blocks 1 and 2
            // qualify.
            val b = 12 / (12 / BlockGrid.blockCount) - 1
            val diagX = x + dx
            val diagY = y + dy
            val diagIntX = diagX.toInt()
            val diagIntY = diagY.toInt()
            if(diagIntX in 1 until b
                    &&
                    diagIntY in 1 until b) {
                if (MapTile.MapUtil.hasOccupiedNeighbor(diagIntX, diagIntY, map)
                        && isClearLine(map, dx, dy, diagX, diagY, endX, endY, prevDeviation)) {
                    return true
                }
            }
            val horizontalPlusX = x + dx
            val horizontalPlusY = y
            val horPlusIntX = horizontalPlusX.toInt()
            val horPlusIntY = horizontalPlusY.toInt()
            if(horPlusIntX in 1 until b
                    &&
                    horPlusIntY in 1 until b) {
                if (MapTile.MapUtil.hasOccupiedNeighbor(horPlusIntX, horPlusIntY, map)
                        && isClearLine(map, dx, dy, horizontalPlusX, horizontalPlusY, endX, endY, prevDeviation - 1)) {
                    return true
                }
            }
            val verticalPlusX = x
            val verticalPlusY = y + dy
            val verPlusIntX = verticalPlusX.toInt()
            val verPlusIntY = verticalPlusY.toInt()
            if(verPlusIntX in 1 until b
                    &&
                    verPlusIntY in 1 until b) {
                if (MapTile.MapUtil.hasOccupiedNeighbor(verPlusIntX, verPlusIntY, map)
                        && isClearLine(map, dx, dy, verticalPlusX, verticalPlusY, endX, endY, prevDeviation + 1)) {
                    return true
                }
            }

            return false
        }
    }
}
