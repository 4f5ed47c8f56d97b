package app.grid

/**
 * The recognition grid seen as blocks: the 12 x 12 tile grid is split into [blockCount] blocks per
 * side, each 12 / blockCount tiles wide.
 */
object BlockGrid {
    /** Blocks per side; recognize() sets the global cellSize (6) before the grid is read. */
    val blockCount: Int
        get() = cellSize
}
