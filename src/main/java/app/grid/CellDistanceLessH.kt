/*
 * Returns 1 when the left GridCell is strictly nearer to cell, else 0; a null cell gives 0 after
 * both casts.
 */
package app.grid

internal class CellDistanceLessH(private val cell: GridCell?) : (Any, Any) -> Int {
    override fun invoke(left: Any, right: Any): Int {
        val leftCell = left as GridCell
        val rightCell = right as GridCell
        if (cell == null) return 0
        return if (leftCell.distanceTo(cell) < rightCell.distanceTo(cell)) 1 else 0
    }
}
