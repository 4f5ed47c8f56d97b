/*
 * An internal Vertex subtype built from a GridCell that adds no members of its own.
 */
package app.grid

internal class TargetCell(cell: GridCell) : Vertex(cell)
