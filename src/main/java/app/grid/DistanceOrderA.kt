package app.grid

import kotlin.jvm.functions.Function2

class DistanceOrderA(
    @JvmField
    val source: CellHolderG
) : Function2<GridCell, GridCell, Int> {
    /**
     * Returns 1 when the source cell is strictly nearer to a, -1 when strictly nearer to b; ties
     * give 0.
     */
    override fun invoke(a: GridCell, b: GridCell): Int =
        source.toCell().distanceTo(b).compareTo(source.toCell().distanceTo(a))
}
