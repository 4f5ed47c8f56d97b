package app.grid

/**
 * A run of consecutive occupied cells along one grid edge; [end] is moved along while the run
 * grows.
 */
class CellRun(row: Int, column: Int) {
    val start = GridCell(row, column)
    val end = GridCell(row, column)
}
