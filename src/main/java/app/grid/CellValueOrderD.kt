/*
 * Returns 1 when the left ProbeCell is strictly nearer to baseCell than the right, else 0.
 */
package app.grid

internal class CellValueOrderD(private val baseCell: Vertex) : Function2<Any, Any, Int> {
    override fun invoke(left: Any, right: Any): Int {
        val a = left as ProbeCell
        val b = right as ProbeCell
        return if (a.distanceTo(baseCell) < b.distanceTo(baseCell)) 1 else 0
    }
}
