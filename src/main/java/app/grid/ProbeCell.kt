/*
 * A Vertex subtype built from a GridCell that adds no members of its own.
 */
package app.grid

class ProbeCell(cell: GridCell) : Vertex(cell)
