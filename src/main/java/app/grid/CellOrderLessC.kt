/*
 * Compares two cells by distance to origin, giving 1 only when a is strictly nearer, else 0.
 */
package app.grid

import kotlin.jvm.functions.Function2

class CellOrderLessC(@JvmField val origin: GridCell) : Function2<GridCell, GridCell, Int> {
    override fun invoke(a: GridCell, b: GridCell): Int =
        if (a.distanceTo(origin) < b.distanceTo(origin)) 1 else 0
}
