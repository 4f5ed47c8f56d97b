/*
 * Gives 1 when the left CellHolderG is strictly farther from baseCell than the right, otherwise 0.
 */
package app.grid

internal class CellValueOrderA(private val baseCell: Vertex) : (Any, Any) -> Int {
    override fun invoke(left: Any, right: Any): Int {
        val a = left as CellHolderG
        val b = right as CellHolderG
        return if (a.distanceTo(baseCell) > b.distanceTo(baseCell)) 1 else 0
    }
}
