/*
 * A grid position by row and column that converts to and from GridCell and measures straight-line
 * distance.
 */
package app.grid

import android.graphics.PointF

open class Vertex(
    @JvmField
    val row: Int,
    @JvmField
    val column: Int
) {
    constructor(cell: GridCell) : this(cell.row, cell.column)

    fun toCell(): GridCell = GridCell(row = row, column = column)

    fun distanceTo(vertex: Vertex): Float {
        // For row 1, column 2 against row 4, column 6, dx is -4 and dy is -3, so the length is 5.
        val dx = column - vertex.column.toFloat()
        val dy = row - vertex.row.toFloat()
        return PointF(dx, dy).length()
    }
}
