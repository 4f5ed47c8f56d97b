package app.grid

import kotlin.jvm.functions.Function2

class DistanceOrderB(
    @JvmField
    val source: CellHolderA
) : Function2<GridCell, GridCell, Int> {
    /**
     * Returns 1 only when the source cell is strictly nearer to a; ties give 0.
     */
    override fun invoke(a: GridCell, b: GridCell): Int =
        if (source.toCell().distanceTo(a) < source.toCell().distanceTo(b)) 1 else 0
}
