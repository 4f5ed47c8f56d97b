/*
 * A map tile carries two link point lists and an integer state. MapUtil reads a tile grid indexed
 * as map[row][column], in square blocks of 12 / BlockGrid.blockCount tiles per side.
 * collectOccupied lists one block's occupied tiles, hasOccupiedNeighbor tests a block for any, and
 * countEdgeOccupancy tallies occupied tiles into the row bands, column bands and corners of a
 * GridMap.
 */
package app.grid

import android.graphics.PointF

class MapTile {
    val linksOut = ArrayList<PointF>()
    val linksIn = ArrayList<PointF>()
    /**
     * isOccupied treats any non-zero state as occupied, while collectOccupied keeps only tiles
     * whose state is exactly 1.
     */
    var state= 0
    object MapUtil {
        @JvmStatic
        fun collectOccupied(xIndex: Int, yIndex: Int, map: List<List<MapTile>>): ArrayList<GridCell> {
            val b = 12 / BlockGrid.blockCount
            // Block index times block size gives the first tile; with a block size of 3, xIndex 1
            // covers columns 3 to 5.
            val xStartIndex = xIndex * b
            val xEndIndex = (xIndex + 1) * b-1
            val yStartIndex = yIndex * b
            val yEndIndex = (yIndex + 1) * b-1
            val list = ArrayList<GridCell>()
            for (y in yStartIndex..yEndIndex) {
                for (x in xStartIndex..xEndIndex) {
                    if (map[y][x].state == 1) {
                        // y is the row, so the cell is built as row y, column x.
                        list.add(GridCell(y, x))
                    }
                }
            }
            return list
        }

        @JvmStatic
        fun getTile(x: Int, y: Int, map: List<List<MapTile>>): MapTile {
            return map[x][y]
        }
        @JvmStatic
        fun isOccupied(x: Int, y: Int, map: List<List<MapTile>>): Boolean {
            // Only indices past the end are reported as unoccupied; negative indices still reach
            // the list lookup, so callers must pass non-negative ones.
            if (x > map.size - 1) {
                return false
            }
            if (y > map[x].size - 1) {
                return false
            }
            return map[x][y].state != 0
        }
        // True if any tile of the block at (xIndex, yIndex) is occupied
        @JvmStatic
        fun hasOccupiedNeighbor(xIndex: Int, yIndex: Int, map: List<List<MapTile>>): Boolean {
            val b = 12 / BlockGrid.blockCount
            val yStartIndex = yIndex * b
            val yEndIndex = (yIndex + 1) * b-1
            val xStartIndex = xIndex * b
            val xEndIndex = (xIndex + 1) * b-1
            // The loop named x walks the rows derived from yIndex, so isOccupied(x, y) reads
            // map[row][column] the same way collectOccupied does.
            for (x in yStartIndex..yEndIndex) {
                for (y in xStartIndex..xEndIndex) {
                    if (isOccupied(x, y, map)) {
                        return true
                    }
                }
            }
            return false
        }
        @JvmStatic
        fun countEdgeOccupancy(map: List<List<MapTile>>): GridMap {
            val gridMap = GridMap()
            val horizontalEndIndex = map.size - 1
            for (lineIndex in map.indices) {
                val line = map[lineIndex]
                val verticalEndIndex = line.size - 1
                for (yIndex in line.indices) {
                    if (isOccupied(lineIndex, yIndex, map)) {
                        val topRows = 0..3
                        // For a 12-row map, horizontalEndIndex is 11, giving top rows 0 to 3,
                        // middle rows 6 to 7 and bottom rows 8 to 11. Rows 4 and 5 fall in no band
                        // and are skipped.
                        val middleRows = (horizontalEndIndex + 3 - 1) / 2..(horizontalEndIndex + 3) / 2
                        val bottomRows = (horizontalEndIndex - 3)..horizontalEndIndex
                        val startColumns = 0..3
                        val middleColumns = (verticalEndIndex + 3 - 1) / 2..(verticalEndIndex + 3) / 2
                        val endColumns = (verticalEndIndex - 3)..verticalEndIndex
                        // Bands are tested in the order top, bottom, middle, so on small maps
                        // where bands overlap a row goes to the first match.
                        val counts = when (lineIndex) {
                            in topRows -> gridMap.top
                            in bottomRows -> gridMap.bottom
                            in middleRows -> gridMap.middle
                            else -> null
                        }
                        if (counts != null) {
                            // The first four columns add to strokeCount, the last four to endCount
                            // and the centre band to startCount.
                            if (yIndex in startColumns) {
                                counts.strokeCount++
                            } else if (yIndex in endColumns) {
                                counts.endCount++
                            } else if (yIndex in middleColumns) {
                                counts.startCount++
                            }
                        }
                    }
                }
                // corner tiles: the two outermost rows and columns
                val corners = gridMap.corners
                // Each corner gathers up to four tiles, from the two outermost rows crossed with
                // the two outermost columns. When a map is so short that a row matches both
                // branches, the top branch wins.
                if (lineIndex in 0..1) {
                    for (yIndex in listOf(0, 1)) {
                        if (isOccupied(lineIndex, yIndex, map)) {
                            corners.topLeft++
                        }
                    }
                    for (yIndex in listOf(verticalEndIndex - 1, verticalEndIndex)) {
                        if (isOccupied(lineIndex, yIndex, map)) {
                            corners.topRight++
                        }
                    }
                } else if (lineIndex in (horizontalEndIndex - 1)..horizontalEndIndex) {
                    for (yIndex in listOf(0, 1)) {
                        if (isOccupied(lineIndex, yIndex, map)) {
                            corners.bottomLeft++
                        }
                    }
                    for (yIndex in listOf(verticalEndIndex - 1, verticalEndIndex)) {
                        if (isOccupied(lineIndex, yIndex, map)) {
                            corners.bottomRight++
                        }
                    }
                }
            }
            return gridMap
        }
    }
}
