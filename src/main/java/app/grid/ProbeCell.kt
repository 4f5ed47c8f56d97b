package app.grid

/**
 * Vertex built from a grid cell, the type CellValueOrderD casts to.
 */
internal class ProbeCell(cell: GridCell) : Vertex(cell)
