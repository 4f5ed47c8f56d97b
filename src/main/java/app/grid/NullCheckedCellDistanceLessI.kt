/*
 * Gives 1 if the left GridCell lies strictly closer to cell, otherwise 0; a null cell returns 0
 * once both arguments are cast.
 */
package app.grid

internal class NullCheckedCellDistanceLessI(private val cell: GridCell?) : Function2<Any, Any, Int> {
    override fun invoke(left: Any, right: Any): Int {
        val leftCell = left as GridCell
        val rightCell = right as GridCell
        if (cell == null) return 0
        return if (leftCell.distanceTo(cell) < rightCell.distanceTo(cell)) 1 else 0
    }
}
