/*
 * Returns 1 only if cell is non-null and a is strictly nearer it than b, else 0.
 */
package app.grid

class NullableCellDistanceSorterC1(val cell: GridCell?) : (GridCell, GridCell) -> Int {
    override fun invoke(a: GridCell, b: GridCell): Int {
        return if(cell!=null && a.distanceTo(cell) < b.distanceTo(cell)) {
            1
        } else {
            0
        }
    }
}
