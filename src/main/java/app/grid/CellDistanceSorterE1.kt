/*
 * Distance comparator: returns 1 when a lies strictly closer to cell than b, otherwise 0.
 */
package app.grid

class CellDistanceSorterE1(val cell: GridCell) : (GridCell, GridCell) -> Int {
    override fun invoke(a: GridCell, b: GridCell): Int {
        return if (a.distanceTo(cell) < b.distanceTo(cell)) {
            1
        } else {
            0
        }
    }
}
