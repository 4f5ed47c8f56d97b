package app.grid

/**
 * A cell on the grid border that fitCorner keeps as a possible triangle vertex; the subclasses
 * tell which edge it came from.
 */
open class EdgeAnchor(row: Int, column: Int) : Vertex(row, column) {
    constructor(cell: GridCell) : this(cell.row, cell.column)
}

class TopAnchor(row: Int, column: Int) : EdgeAnchor(row, column) {
    constructor(cell: GridCell) : this(cell.row, cell.column)
}

class LeftAnchor(row: Int, column: Int) : EdgeAnchor(row, column) {
    constructor(cell: GridCell) : this(cell.row, cell.column)
}

class BottomAnchor(row: Int, column: Int) : EdgeAnchor(row, column) {
    constructor(cell: GridCell) : this(cell.row, cell.column)
}

class RightAnchor(row: Int, column: Int) : EdgeAnchor(row, column) {
    constructor(cell: GridCell) : this(cell.row, cell.column)
}
