/*
 * Returns 1 when the left GridCell is strictly nearer to cell than the right; otherwise returns 0.
 */
package app.grid

internal class CellDistanceLessD(private val cell: GridCell) : Function2<Any, Any, Int> {
    override fun invoke(left: Any, right: Any): Int {
        val leftCell = left as GridCell
        val rightCell = right as GridCell
        return if (leftCell.distanceTo(cell) < rightCell.distanceTo(cell)) 1 else 0
    }
}
