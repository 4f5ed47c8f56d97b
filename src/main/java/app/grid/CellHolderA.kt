/*
 * Wraps a GridCell as a Vertex by passing it to Vertex's constructor.
 */
package app.grid

class CellHolderA(cell: GridCell) : Vertex(cell)
