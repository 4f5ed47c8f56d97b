/*
 * Turns one freehand stroke, given as a mutable list of PointF samples, into a ShapeBase.
 * recognize first trims the list in place: it drops samples past the smoothed tail, a share of the
 * samples after the start, and the tail where the end overlaps the start. It then places every
 * sample on a 12 by 12 grid of MapTile cells scaled to the stroke's bounding box, filling gaps
 * between consecutive cells with virtual points. Unless shapeMode equals the curve value,
 * detectors run in a fixed order, each gated by ConfigManager.viewerSettings flags: an inline
 * rectangle test, fitDiamondShape, fitBoundingBox with an extra bend test, then fitCorner. The
 * first non-null result is returned, and fitPolyline is the fallback that compresses the samples
 * into vertices for a line or polyline. The fitters share the grid built by recognize and read the
 * top-level cellSize, which recognize sets to 6 before any of them runs.
 */
package app.grid

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import app.drawing.model.ShapeType
import app.input.StrokeSampler
import app.settings.ConfigManager
import geometry.GeometryUtils
import kotlin.math.abs

/**
 * Grid scale read by every fitter. recognize sets it to 6, so 12 / (12 / cellSize) gives 6 in
 * fitBoundingBox and fitDiamondShape, and 12 / cellSize gives 2 in fitCorner; the starting value 1
 * applies only before recognize has run.
 */
var cellSize = 1
/**
 * Drawing mode compared against ShapeType.curve.value: in curve mode recognize skips every
 * closed-shape detector and goes straight to fitPolyline, which also passes this value on to
 * ShapeDetector.detectShape.
 */
var shapeMode = ShapeType.shape.value

/**
 * Base angle limit in degrees for the turn count in fitBoundingBox; the limit used there is this
 * value minus a tolerance of 0 or 5.
 */
const val angleTolerance = 15

/**
 * Mutates points in place before classifying, so callers see the trimmed list afterwards. Returns
 * the first shape a detector accepts, falling back to fitPolyline, which returns null when fewer
 * than two samples remain.
 */
fun recognize(points: ArrayList<PointF>): ShapeBase? {
    // Reads the shared StrokeSampler.smoothedPoints and, when it is shorter than the stroke by
    // more than one, removes smoothedPoints.size - 2 samples just before the last one: for 50
    // samples and 10 smoothed points, start is 50 - 9 = 41 and end is 48, so indices 41..48 go and
    // the final sample stays.
    if (StrokeSampler.smoothedPoints != null && StrokeSampler.smoothedPoints!!.isNotEmpty()) {
        if (StrokeSampler.smoothedPoints!!.size < points.size - 1) {
            val start: Int = points.size - (StrokeSampler.smoothedPoints!!.size - 1)
            val end: Int = points.size - 2
            // With one or two smoothed points start exceeds end and nothing is removed.
            if (start <= end) {
                // Removing from the highest index down keeps the lower indices that are still to
                // be removed valid.
                for (i in end downTo start) {
                    points.removeAt(i)
                }
            }
        }
    }

    //按点数比例删除起点之后的点
    for (i in 0 until points.size / 20) {
        // The bound points.size / 20 is fixed when the range is built, and each removeAt(1) drops
        // the sample right after the start: 100 samples lose original indices 1..5, 19 samples
        // lose none, and the first sample is always kept.
        points.removeAt(1)
    }
    //去除视闭合的轮廓线头尾重叠部分
    if (points.size > 2) {
        val startPoint = points.firstOrNull()
        val endPoint = points.lastOrNull()
        if (startPoint != null && endPoint != null) {
            val pDis = PointF(endPoint.x - startPoint.x, endPoint.y - startPoint.y)
            if (pDis.length() < 30f) {
                val lastIndex = points.size - 1
                // Only the last tenth of the indices is searched: with 101 samples lastIndex is
                // 100, escapeLen is 10 and stopIndex is 90, so indices 91..100 are tested; below
                // 11 samples escapeLen is 0 and no index qualifies.
                val escapeLen = (lastIndex * 0.1f).toInt()
                val stopIndex = lastIndex - escapeLen
                val clampEndList = ArrayList<Int>()
                var offset = points.lastIndex
                // Walks from the end toward the start; offset counts down so index is the
                // position of point in the list.
                for (point in points.reversed()) {
                    val index = offset
                    // Indices at or below stopIndex are passed over, but the walk still runs to
                    // the front of the list, only counting offset down.
                    if (index > stopIndex) {
                        val pp = PointF(point.x - startPoint.x, point.y - startPoint.y)
                        // Collects the unbroken run of tail samples near the start; far samples
                        // met before any near one are passed over.
                        if (pp.length() < 30f) {
                            clampEndList.add(index)
                        } else if (clampEndList.size > 0) {
                            //已经开始判断是否首尾重叠点
                            break
                        }
                    }
                    offset--
                }

                // Sorted ascending and then removed highest first, so earlier indices are not
                // shifted: collected 100, 99, 98 become [98, 99, 100] and are removed as 100, 99,
                // 98.
                clampEndList.sort()
                clampEndList.reversed().forEach {
                    points.removeAt(it)
                }
                // The collected run always ends at the last index, so after sorting the first
                // entry is where the overlapping tail began; inserting the start sample there
                // appends it, making the last sample equal to the first.
                val firstClampEndIndex = clampEndList.firstOrNull()
                if (firstClampEndIndex != null) {
                    points.add(firstClampEndIndex, startPoint) //起点作为新的闭合点
                }
            }
        }
    }

    // The grid is row-major, grid[row][column], with 12 rows of 12 fresh tiles; every later index
    // into it must stay within 0..11.
    val mapSize = 12
    val grid = ArrayList<ArrayList<MapTile>>()
    for (i in 0 until mapSize) {
        val row = ArrayList<MapTile>()
        for (j in 0 until mapSize) {
            row.add(MapTile())
        }
        grid.add(row)
    }

    // Bounding box of the trimmed samples; each sample is placed by its relative position inside
    // this box, so the grid always spans the stroke whatever its size.
    val bounds = computeBounds(points)
    // Set here, before any fitter runs, because fitBoundingBox, fitDiamondShape and fitCorner
    // derive their edge ranges from it.
    cellSize = 6

    // 两个不相邻的格子之间：若沿线存在空格子，则把沿线格子标记为虚拟点
    fun fillCellsBetween(grid: List<List<MapTile>>, bounds: RectF, startPoint: PointF, endPoint: PointF) {
        val x0 = startPoint.x.toInt()
        val y0 = startPoint.y.toInt()
        val x1 = endPoint.x.toInt()
        val y1 = endPoint.y.toInt()
        // For whole numbers, x0 - 1 < x1 < x0 + 1 means x1 == x0, so this returns when both ends
        // truncate to the same cell and there is no gap to fill.
        if ((y0 - 1 < y1) && (y1 < y0 + 1) &&
            (x0 - 1 < x1) && (x1 < x0 + 1)
        ) return

        val dc = Point(
            abs((endPoint.x - startPoint.x).toInt()),
            abs((endPoint.y - startPoint.y).toInt())
        )

        var currentX = startPoint.x.toInt().toFloat()
        var currentY = startPoint.y.toInt().toFloat()
        val steps: Int
        val xStep: Float
        val yStep: Float
        // Steps one cell along the longer axis and a fraction along the other: from column 2, row
        // 2 to column 6, row 3, dc is (4, 1), steps is 4, xStep 1 and yStep 0.25, visiting (3,
        // 2.25), (4, 2.5) and (5, 2.75), which truncate to columns 3 to 5 of row 2.
        when {
            dc.x > dc.y -> {
                steps = dc.x
                val absY = dc.y.toFloat()
                val signY = if (endPoint.y > startPoint.y) absY else -absY
                yStep = signY / steps
                xStep = if (endPoint.x > startPoint.x) 1f else -1f
            }
            dc.y > dc.x -> {
                steps = dc.y
                yStep = if (endPoint.y > startPoint.y) 1f else -1f
                val absX = dc.x.toFloat()
                xStep = (if (endPoint.x > startPoint.x) absX else -absX) / steps
            }
            else -> {
                // With equal spans the average is the span itself and both axes move one cell per
                // step, a pure diagonal.
                steps = (dc.x + dc.y) / 2
                yStep = if (endPoint.y > startPoint.y) 1f else -1f
                xStep = if (endPoint.x > startPoint.x) 1f else -1f
            }
        }

        var allFilled = false
        // steps can be 0 when the cells differ but the float gap truncates to 0, for example x
        // from 2.9 to 3.1; allFilled then stays false, yet the fill pass below also has no steps
        // and marks nothing.
        if (steps >= 1) {
            allFilled = true
            // The loop stops before steps, so neither end cell is tested; with steps 1, for
            // adjacent cells, it tests nothing, allFilled stays true and the function returns.
            for (i in 1 until steps) {
                currentX += xStep
                currentY += yStep

                // Row comes from currentY and column from currentX; both stay within 0..11 because
                // the ends are clamped there and the walk moves toward the end cell.
                val currentCell = grid[currentY.toInt()][currentX.toInt()]
                // A single empty cell on the path is enough to fill the whole path.
                if (currentCell.state == 0) {
                    allFilled = false
                    break
                }
            }
        }
        if (allFilled) return

        val fillPoints = ArrayList<PointF>()

        // The fill pass repeats the same walk from the start cell; nDc equals dc because toInt
        // truncates toward zero, so only the sign of the differences changes.
        val nDc = Point(
            abs((startPoint.x - endPoint.x).toInt()),
            abs((startPoint.y - endPoint.y).toInt())
        )
        var fillX = startPoint.x.toInt().toFloat()
        var fillY = startPoint.y.toInt().toFloat()
        val fillSteps: Int
        val fillXStep: Float
        val fillYStep: Float
        when {
            nDc.x > nDc.y -> {
                fillSteps = nDc.x
                val absY = nDc.y.toFloat()
                val signY = if (endPoint.y > startPoint.y) absY else -absY
                fillYStep = signY / fillSteps
                fillXStep = if (endPoint.x > startPoint.x) 1f else -1f
            }
            nDc.y > nDc.x -> {
                fillSteps = nDc.y
                fillYStep = if (endPoint.y > startPoint.y) 1f else -1f
                val absX = nDc.x.toFloat()
                fillXStep = (if (endPoint.x > startPoint.x) absX else -absX) / fillSteps
            }
            else -> {
                fillSteps = (nDc.x + nDc.y) / 2
                fillYStep = if (endPoint.y > startPoint.y) 1f else -1f
                fillXStep = if (endPoint.x > startPoint.x) 1f else -1f
            }
        }

        for (i in 1 until fillSteps) {
            fillX += fillXStep
            fillY += fillYStep
            // Positions are truncated to whole cells, so each fill point holds a row and column
            // index.
            fillPoints.add(PointF(fillX.toInt().toFloat(), fillY.toInt().toFloat()))
        }

        fillPoints.forEach {
            val row = it.y.toInt()
            val column = it.x.toInt()

            // Cell centre in stroke coordinates; column feeds the x term and row the y term.
            val fillPoint = PointF(
                bounds.width() * ((column + 0.5f) / mapSize) + bounds.left,
                bounds.height() * ((row + 0.5f) / mapSize) + bounds.top
            )
            // Every cell on the path gets state 2 and its centre in linksIn, whatever its earlier
            // state, including cells already at 1; for bounds 240 wide starting at x 0, column 5's
            // centre x is 240 * 5.5 / 12 = 110.
            val cell = grid[row][column]
            cell.state = 2
            cell.linksIn.add(fillPoint)
        }
    }

    // previousCenter links each sample's cell to the cell before it, so gaps are filled in stroke
    // order.
    var previousCenter: PointF? = null
    for (point in points) {
        // Maps a sample to fractional grid coordinates: with bounds left 0 and width 240, x 100
        // gives 100 / 240 * 12 = 5, column 5; y is scaled the same way for rows.
        val centerX = (point.x - bounds.left) / bounds.width()
        val centerY = (point.y - bounds.top) / bounds.height() * mapSize
        val center = PointF(mapSize * centerX, centerY)

        // A sample on the right or bottom edge maps to 12, one past the grid, so these clamps pull
        // it back to 11. A zero width or height gives NaN, which no comparison catches and toInt
        // turns into 0.
        if (center.x < 0) {
            center.x = 0f
        }
        if (center.x > mapSize - 1.0f) {
            center.x = mapSize - 1.0f
        }
        if (center.y < 0) {
            center.y = 0f
        }
        if (center.y > mapSize - 1.0f) {
            center.y = mapSize - 1.0f
        }
        val cell = grid[center.y.toInt()][center.x.toInt()] //行，列
        // State 1 marks a cell hit by a real sample; linksOut keeps the samples themselves, which
        // the fitters later search for corner and side points.
        cell.state = 1
        cell.linksOut.add(point)
        // Drops any virtual centre an earlier fill stored in this cell.
        cell.linksIn.clear()

        // The first sample has no predecessor; every later one fills the gap back to the previous
        // sample's cell.
        if (previousCenter != null) {
            fillCellsBetween(grid, bounds, previousCenter, center)
        }
        previousCenter = center
    }
    var ceLeft = 0
    var ceRight = 0
    var ceTop = 0
    var ceBottom = 0

    var iLeft = 0
    var iRight = 0

    var topEdgeCellCount = 0
    var bottomEdgeCellCount = 0

    var externalDotCount = 0

    val lastRowIndex = grid.size - 1
    for (rowIndex in 0 until grid.size) {
        val row = grid[rowIndex]
        val rightEndIndex = row.size - 1
        for (index in 0 until row.size) {
            val cell = row[index]

            if (cell.state == 1) {
                val isOnTopEdge = rowIndex in 0..1
                val middleRows = lastRowIndex / 2..(lastRowIndex + 1) / 2
                val isOnBottomEdge = rowIndex in lastRowIndex - 1..lastRowIndex

                val isOnSideEdge = index in 0..1
                val middleColumns = rightEndIndex / 2..(rightEndIndex + 1) / 2
                val isOnRightEdge = index in rightEndIndex - 1..rightEndIndex

                if (isOnTopEdge) {
                    ++topEdgeCellCount
                    if (isOnSideEdge) ++ceLeft
                    else if (isOnRightEdge) ++ceRight
                } else if (isOnBottomEdge) {
                    ++bottomEdgeCellCount
                    if (isOnSideEdge) ++ceTop
                    else if (isOnRightEdge) ++ceBottom
                }

                if (isOnSideEdge) {
                    ++iLeft
                } else if (isOnRightEdge) {
                    ++iRight
                }
            }
        }

        if (rowIndex in 0..1) {
            arrayListOf(0, 1, rightEndIndex - 1, rightEndIndex).forEach { columnIndex ->
                if (rowIndex != 1 || (columnIndex != 1 && columnIndex != rightEndIndex - 1)) {
                    val cell = row[columnIndex]
                    if (cell.state == 1) {
                        ++externalDotCount
                    }
                }
            }
        } else if (rowIndex in lastRowIndex - 1..lastRowIndex) {
            arrayListOf(0, 1, rightEndIndex - 1, rightEndIndex).forEach { columnIndex ->
                if (rowIndex != lastRowIndex - 1 || (columnIndex != 1 && columnIndex != rightEndIndex - 1)) {
                    val cell = row[columnIndex]
                    if (cell.state == 1) {
                        ++externalDotCount
                    }
                }
            }
        }
    }

    arrayListOf(
        topEdgeCellCount, bottomEdgeCellCount, iLeft, iRight,
        ceLeft, ceRight, ceTop, ceBottom,
        topEdgeCellCount - (ceLeft + ceRight), bottomEdgeCellCount - (ceTop + ceBottom),
        iLeft - (ceLeft + ceTop), iRight - (ceRight + ceBottom),
        externalDotCount
    ).toMutableList()

    // Curve mode skips the rectangle, rhombus, ellipse and triangle detectors and uses fitPolyline
    // only.
    if (shapeMode != ShapeType.curve.value) {
        if (ConfigManager.viewerSettings.isPolygonDetection) {
            // Inline rectangle test: each return@run null rejects the rectangle and lets the next
            // detector try, while a non-null value is returned from recognize at once.
            val polygonResult = run {
                val counts = MapTile.MapUtil.countEdgeOccupancy(grid)
                // With mapSize 12 and cellSize 6 this is 12 / 2 - 1 = 5.
                val mapRange = mapSize / (mapSize / cellSize) - 1

                // A rectangle needs an empty centre (counts.middle.startCount zero or less) and an occupied
                // neighbour on every cell index 0..4 of both checked edges in both directions.
                if (counts.middle.startCount <= 0) {
                    for (i in 0 until mapRange) {
                        if (!MapTile.MapUtil.hasOccupiedNeighbor(i, 0, grid) || !MapTile.MapUtil.hasOccupiedNeighbor(i, mapRange, grid)) {
                            return@run null
                        }
                    }

                    for (i in 0 until mapRange) {
                        if (!MapTile.MapUtil.hasOccupiedNeighbor(0, i, grid) || !MapTile.MapUtil.hasOccupiedNeighbor(mapRange, i, grid)) {
                            return@run null
                        }
                    }
                } else {
                    return@run null
                }

                // A corner whose count is below 2 is treated as thin; counts 3, 1, 0, 4 give two
                // thin corners, top-right and bottom-left, which triggers the sample checks below.
                val validCornerInfo = counts.corners
                var corners = 0
                if (validCornerInfo.topLeft < 2) ++corners
                if (validCornerInfo.topRight < 2) ++corners
                if (validCornerInfo.bottomLeft < 2) ++corners
                if (validCornerInfo.bottomRight < 2) ++corners
                // With fewer than two thin corners no sample check runs; otherwise each thin
                // corner must hold at least 5 raw samples across its 2 by 2 block of tiles, or the
                // rectangle is rejected.
                if (corners >= 2) {
                    if (validCornerInfo.topLeft < 2) {
                        //左上角无点
                        val outCount = MapTile.MapUtil.getTile(0, 0, grid).linksOut.size +
                                MapTile.MapUtil.getTile(0, 1, grid).linksOut.size +
                                MapTile.MapUtil.getTile(1, 0, grid).linksOut.size +
                                MapTile.MapUtil.getTile(1, 1, grid).linksOut.size
                        if (outCount < 5) {
                            return@run null
                        }
                    }

                    if (validCornerInfo.topRight < 2) {
                        //右上角无点
                        val outCount = MapTile.MapUtil.getTile(0, 11, grid).linksOut.size +
                                MapTile.MapUtil.getTile(0, 10, grid).linksOut.size +
                                MapTile.MapUtil.getTile(1, 11, grid).linksOut.size +
                                MapTile.MapUtil.getTile(1, 10, grid).linksOut.size
                        if (outCount < 5) {
                            return@run null
                        }
                    }

                    if (validCornerInfo.bottomLeft < 2) {
                        //左下角无点
                        val outCount = MapTile.MapUtil.getTile(10, 0, grid).linksOut.size +
                                MapTile.MapUtil.getTile(10, 1, grid).linksOut.size +
                                MapTile.MapUtil.getTile(11, 0, grid).linksOut.size +
                                MapTile.MapUtil.getTile(11, 1, grid).linksOut.size
                        if (outCount < 5) {
                            return@run null
                        }
                    }

                    if (validCornerInfo.bottomRight < 2) {
                        //右下角无点
                        val outCount = MapTile.MapUtil.getTile(10, 10, grid).linksOut.size +
                                MapTile.MapUtil.getTile(10, 11, grid).linksOut.size +
                                MapTile.MapUtil.getTile(11, 10, grid).linksOut.size +
                                MapTile.MapUtil.getTile(11, 11, grid).linksOut.size
                        if (outCount < 5) {
                            return@run null
                        }
                    }
                }

                //四个角附近取最近的格子
                val topLeftCells = MapTile.MapUtil.collectOccupied(0, 0, grid)
                // Corner regions are addressed with mapRange (0 or 5) for collectOccupied, while
                // the reference cells below use grid indices 0 and 11; each corner keeps the
                // collected cell nearest its reference cell.
                val bottomLeftCells = MapTile.MapUtil.collectOccupied(mapRange, 0, grid)
                val topRightCells = MapTile.MapUtil.collectOccupied(0, mapRange, grid)
                val bottomRightCells = MapTile.MapUtil.collectOccupied(mapRange, mapRange, grid)
                val topLeftCell = GridCell(0, 0)
                val topRightCell = GridCell(0, 11)
                val bottomLeftCell = GridCell(11, 0)
                val bottomRightCell = GridCell(11, 11)

                val nearTopLeft = topLeftCells.minWithOrNull(compareBy<GridCell> { topLeftCell.distanceTo(it) })
                val nearTopRight = topRightCells.minWithOrNull(compareBy<GridCell> { topRightCell.distanceTo(it) })
                val nearBottomLeft = bottomLeftCells.minWithOrNull(compareBy<GridCell> { bottomLeftCell.distanceTo(it) })
                val nearBottomRight = bottomRightCells.minWithOrNull(compareBy<GridCell> { bottomRightCell.distanceTo(it) })
                // Any corner region without an occupied cell rejects the rectangle.
                if (nearTopLeft == null || nearTopRight == null || nearBottomLeft == null || nearBottomRight == null) {
                    return@run null
                }

                // The points are unchanged since bounds was computed, so this is the same box, and
                // the returned rectangle is exactly the stroke's bounding box.
                val rect = computeBounds(points)

                val topLeft = PointF(rect.left, rect.top)
                val topRight = PointF(rect.right, rect.top)
                val bottomLeft = PointF(rect.left, rect.bottom)
                val bottomRight = PointF(rect.right, rect.bottom)

                // Among the samples in the cell nearest the top-left, finds the one closest to the
                // box's top-left corner; the same is done for the bottom-right.
                val firstLeftDot = grid[nearTopLeft.row][nearTopLeft.column].linksOut
                    .minWithOrNull(compareBy<PointF> { PointF(it.x - topLeft.x, it.y - topLeft.y).length() })
                val secondRightDot = grid[nearBottomRight.row][nearBottomRight.column].linksOut
                    .minWithOrNull(compareBy<PointF> { PointF(it.x - bottomRight.x, it.y - bottomRight.y).length() })

                // These samples only gate the result; the rectangle's corners come from the box,
                // not from them.
                if (firstLeftDot == null || secondRightDot == null) return@run null

                RectangleShape(topLeft, bottomRight)
            }
            if (polygonResult != null) {
                return polygonResult
            }
            // Rhombus fitting is tried only after the rectangle fails, still under the polygon
            // flag.
            val rhombusResult = fitDiamondShape(points, grid)
            if (rhombusResult != null) {
                return rhombusResult
            }
        }
        // Ellipse detection runs after the polygon detectors and before the triangle test.
        if (ConfigManager.viewerSettings.isUseEllipseDetection()) {
            // With polygon detection on, fitBoundingBox first rejects strokes that mostly keep
            // their heading.
            val ellipseResult = fitBoundingBox(points, grid)
            if (ellipseResult != null) {
                return ellipseResult
            }

            // This extra test runs only when ellipse detection is the sole detector enabled;
            // isUseEllipseDetection is read again here, although it was true to enter the
            // enclosing block.
            if (!ConfigManager.viewerSettings.isPolygonDetection &&
                !ConfigManager.viewerSettings.isPolylineDetection &&
                ConfigManager.viewerSettings.isUseEllipseDetection()
            ) {
                for (point in points) {
                    val x = point.x
                }

                //遍历点，计算点之间的距离，初始化最大距离为0，如果当前两点间距（开方）大于最大距离，更新最大距离
                var farStart = points[0]
                var farEnd = points[0]
                var maxDistance = 0f
                for (i in 0 until points.size) {
                    for (j in i + 1 until points.size) {
                        val deltaX = points[j].x - points[i].x
                        val deltaY = points[j].y - points[i].y
                        val distance = Math.sqrt((deltaY * deltaY + deltaX * deltaX).toDouble())
                        if (distance > maxDistance) {
                            maxDistance = distance.toFloat()
                            farStart = points[i]
                            farEnd = points[j]
                        }
                    }
                }

                //计算包围盒
                val rect = GeometryUtils.boundsOfPointFs(points)
                val topLeft = PointF(rect.left, rect.top)
                val bottomRight = PointF(rect.right, rect.bottom)
                val ellipseShape = EllipseShape(topLeft, bottomRight)

                //去除重复点
                val pointsd = GeometryUtils.removeDuplicatePoints(points)

                //存在方向变化大于0.3弧度的转角时返回椭圆
                var isStraightLine = true
                // Tries every triple i < j < k, so the cost grows with the cube of the sample
                // count; both chords, i to j and j to k, must be at least 50 units long before
                // their directions are compared.
                if (pointsd.size >= 3) {
                    outerloop@ for (i in 0 until pointsd.size - 2) {
                        for (j in i + 1 until pointsd.size - 1) {
                            val p0 = pointsd[i]
                            val p1 = pointsd[j]

                            val pow = Math.pow(p1.x.toDouble() - p0.x, 2.0)
                            val distance = Math.sqrt(Math.pow(p1.y.toDouble() - p0.y, 2.0) + pow).toFloat()
                            if (distance < 50f) {
                                continue
                            }

                            for (k in j + 1 until pointsd.size) {
                                // p2 is the same sample as p1, so the second chord starts where
                                // the first one ends.
                                val p2 = pointsd[j]
                                val p3 = pointsd[k]

                                val pow2 = Math.pow(p3.x.toDouble() - p2.x, 2.0)
                                val distance2 = Math.sqrt(Math.pow(p3.y.toDouble() - p2.y, 2.0) + pow2).toFloat()
                                if (distance2 < 50f) {
                                    continue
                                }

                                // A chord at angle 0 followed by one at 45 degrees gives a
                                // difference of about 0.785 radians, above the threshold, so the
                                // stroke counts as bent.
                                val angle1 = Math.atan2((pointsd[j].y - pointsd[i].y).toDouble(), (pointsd[j].x - pointsd[i].x).toDouble())
                                val angle2 = Math.atan2((pointsd[k].y - pointsd[j].y).toDouble(), (pointsd[k].x - pointsd[j].x).toDouble())
                                // The atan2 difference is wrapped into 0..π, so directions on
                                // both sides of ±π read as close.
                                val rawDiff = Math.abs(angle1 - angle2)
                                val angleDiff = if (rawDiff > Math.PI) 2 * Math.PI - rawDiff else rawDiff
                                if (angleDiff > 0.30000001192092896) {
                                    isStraightLine = false
                                    break@outerloop
                                }
                            }
                        }
                    }
                }
                // A stroke whose long chords all keep their direction falls through; polygon
                // detection is off on this path, so that leads to fitPolyline.
                if (!isStraightLine) {
                    return ellipseShape
                }
            }
        }
        // Triangle fitting comes last among the closed shapes.
        if (ConfigManager.viewerSettings.isPolygonDetection) {
            val triangleResult = fitCorner(points, grid)
            if (triangleResult != null) {
                return triangleResult
            }

            val rect = computeBounds(points)
            //计算图形的偏差阈值
            val angleThreshold = Math.min(Math.max(rect.width(), rect.height()) / 10f, 20f)

            val startPoint = points.firstOrNull()
            val endPoint = points.lastOrNull()
            if (startPoint != null && endPoint != null) {
                PointF(endPoint.x - startPoint.x, endPoint.y - startPoint.y).length()
            }
        }
    }
    // Reached in curve mode, when every enabled detector rejects the stroke, or when none is
    // enabled.
    return fitPolyline(points, grid)
}

/**
 * For an empty list the loop never runs and the result is inverted, with left and top at
 * Float.MAX_VALUE and right and bottom at its negative, so width and height come out as negative
 * infinity.
 */
private fun computeBounds(points: List<PointF>): RectF {
    var left = Float.MAX_VALUE
    var top = Float.MAX_VALUE
    // Right and bottom start at the most negative float so any coordinate can set them.
    var right = -Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    for (point in points) {
        val x = point.x
        if (left > x) left = x
        if (right < x) right = x
        val y = point.y
        if (top > y) top = y
        if (bottom < y) bottom = y
    }
    return RectF(left, top, right, bottom)
}

/**
 * Returns a unit-length copy of the vector; a zero vector comes back as (0, 0) instead of being
 * divided by zero, and the input is not modified.
 */
private fun normalized(point: PointF): PointF {
    val result = PointF(point.x, point.y)
    val length = result.length()
    if (length != 0f) {
        result.x = point.x / length
        result.y = point.y / length
    }
    return result
}

/**
 * Only upper bounds are checked, so an index past the grid reads as empty; callers in this file
 * pass rows and columns from 0 to 11. Any non-zero state counts, so virtual state-2 cells are
 * occupied too.
 */
private fun isOccupied(grid: List<List<MapTile>>, row: Int, column: Int): Boolean =
    row <= grid.size - 1 && column <= grid[row].size - 1 && grid[row][column].state != 0

/**
 * Recursively picks split indices between startIdx and endIdx by comparing directions. At the
 * start, it compares the chord to the midpoint with the chord to the start-mid quarter point. At
 * the midpoint, it compares the chord to the end with the chord to the mid-end point. A half whose
 * angle reaches the threshold is searched again, and when neither half reaches it, the midpoint
 * index alone is returned.
 */
fun findSplitPoints(startIdx: Int, endIdx: Int, points: ArrayList<PointF>): ArrayList<Int> {
    val startPoint = points[startIdx]
    val endPoint = points[endIdx]

    // Integer midpoints: for 0 and 20, midIdx is 10, startMidIdx is 5 and midEndIdx is 15.
    val midIdx = (startIdx + endIdx) / 2
    val midPoint = points[midIdx]
    val startMidIdx = (startIdx + midIdx) / 2
    val midEndIdx = (midIdx + endIdx) / 2

    val disS2M = startPoint.let { sp -> midPoint.let { mdp ->
        val startMidPoint = GeometryUtils.normalizeVector(
            PointF(mdp.x - sp.x, mdp.y - sp.y)
        )

        val startStartMidPoint = points[startMidIdx].let {
            GeometryUtils.normalizeVector(PointF(it.x - sp.x, it.y - sp.y))
        }

        startMidPoint to startStartMidPoint
    }}
    val disM2E = midPoint.let { mp -> endPoint.let { edp ->
        val midEndPoint = GeometryUtils.normalizeVector(
            PointF(edp.x - mp.x, edp.y - mp.y)
        )
        val midStartPoint = points[midEndIdx].let {
            GeometryUtils.normalizeVector(PointF(it.x - mp.x, it.y - mp.y))
        }

        midEndPoint to midStartPoint
    }}

    // acos of the dot product of two unit vectors is the angle between them in radians, 0 to π; a
    // dot product rounded past ±1 gives NaN, which fails every comparison below, so a NaN angle
    // never recurses and also blocks adding midIdx.
    val angle = Math.acos(GeometryUtils.dotProduct(disS2M.first, disS2M.second).toDouble())
    val angle2 = Math.acos(GeometryUtils.dotProduct(disM2E.first, disM2E.second).toDouble())

    val disPointList = mutableListOf<Int>()
    val angleThreshold = 10.0
    if (angle >= angleThreshold) {
        disPointList += findSplitPoints(startIdx, startMidIdx, points)
    }
    if (angle2 >= angleThreshold) {
        disPointList += findSplitPoints(midEndIdx, endIdx, points)
    }
    if (angle < angleThreshold && angle2 < angleThreshold) {
        disPointList += midIdx
    }

    return ArrayList(disPointList)
}

/**
 * Fits a circle or ellipse centred on the stroke's bounding box. With polygon detection on, it
 * first requires that the stroke keep turning. It then checks the grid for an empty middle and
 * occupied mid-edges, and sizes the ellipse from the samples nearest the middle of each box side.
 */
fun fitBoundingBox(points: ArrayList<PointF>, grid: List<List<MapTile>>): EllipseShape? {
    val tempPoints = GeometryUtils.removeDuplicatePoints(points)
    if (ConfigManager.viewerSettings.isPolygonDetection) {
        val ignoreAngleLimit = try {
            // Fewer than two distinct samples cannot be judged, so the turn test is waived.
            if (tempPoints.size < 2) {
                true
            } else {
                val startPoint = tempPoints.firstOrNull()
                val endPoint = tempPoints.lastOrNull()
                if (startPoint == null || endPoint == null) {
                    false
                } else {
                    val tempRect = GeometryUtils.boundsOfPointFs(tempPoints)

                    // Gap between the first and last distinct samples. If it exceeds 30% of both
                    // the box width and height the test fails: for a 100 by 80 box, a gap of 40
                    // beats both 30 and 24, so fitBoundingBox returns null.
                    val radius = GeometryUtils.distance(startPoint, endPoint)
                    val isCircular = radius > tempRect.width() * 0.3f && radius > tempRect.height() * 0.3f
                    if (isCircular) {
                        false
                    } else {
                        // currentAngle is the baseline heading each segment is compared with; it
                        // changes only when a segment differs from it by more than 50.
                        var currentAngle = GeometryUtils.angleBetween(tempPoints[0], tempPoints[1])
                        val settings = ConfigManager.viewerSettings
                        // This block runs only with polygon detection on, so the tolerance is 0
                        // here and angleLimit is 15, unless the setting changes between reads.
                        val toleranceValue = if (!settings.isPolylineDetection && !settings.isPolygonDetection) 5 else 0
                        val angleLimit = angleTolerance - toleranceValue
                        var firstChange = 0f
                        var currentSum = 0f

                        var angleBelow = 0
                        var angleAbove = 0
                        for (i in 0 until tempPoints.size - 1) {
                            val tempPoint = tempPoints[i]
                            val nextPoint = tempPoints[i + 1]

                            // Heading in degrees, -180 to 180, of the vector from the next sample
                            // back to the current one.
                            val nextAngle = Math.toDegrees(
                                Math.atan2((tempPoint.y - nextPoint.y).toDouble(), (tempPoint.x - nextPoint.x).toDouble())
                            ).toFloat()
                            val change = Math.abs(currentAngle - nextAngle)
                            // The first segment only records firstChange and is not counted; a
                            // change of exactly 0 leaves firstChange at 0, so the next segment is
                            // skipped the same way.
                            if (firstChange == 0f) {
                                firstChange = change
                                continue
                            }
                            // A jump above 50 resets the baseline to this heading and is not
                            // counted.
                            if (change > 50f) {
                                if (currentSum != 0f) {
                                    currentSum = 0f
                                }
                                currentAngle = nextAngle
                                continue
                            }
                            currentSum += change
                            // Example with limit 15: changes 5, 20 and 30 after the first segment
                            // give angleBelow 1 and angleAbove 2, so the stroke counts as turning
                            // and fitting goes on.
                            if (change < angleLimit) {
                                ++angleBelow
                            } else {
                                ++angleAbove
                            }
                        }

                        // true means more segments left the baseline by at least angleLimit than
                        // stayed within it.
                        angleAbove > angleBelow
                    }
                }
            }
        } catch (e: Exception) {
            true
        }

        // A stroke that mostly keeps its heading is left for the later detectors.
        if (!ignoreAngleLimit) return null
    }

    val counts = MapTile.MapUtil.countEdgeOccupancy(grid)

    // With cellSize 6, cellNum is 12 / 2 = 6 and middle is (6 - 1) / 2 = 2.5, so the middle
    // indices are 2 and 3 and mapRange is 5.
    val cellNum = 12 / (12 / cellSize)
    val middle = ((cellNum - 1.0f) / 2.0f).toDouble()
    val xMiddleStartIndex = Math.floor(middle).toInt()
    val xMiddleEndIndex = Math.ceil(middle).toInt()
    val yMiddleStartIndex = Math.floor(middle).toInt()
    val yMiddleEndIndex = Math.ceil(middle).toInt()

    val mapRange = cellNum - 1
    // An occupied middle band rejects the ellipse.
    if (counts.middle.startCount > 0) return null
    for (i in xMiddleStartIndex..xMiddleEndIndex) {
        // Unlike fitDiamondShape, a middle index fails only when neither opposite edge has an
        // occupied neighbour there, so one side of each pair is enough.
        if (!MapTile.MapUtil.hasOccupiedNeighbor(i, 0, grid) && !MapTile.MapUtil.hasOccupiedNeighbor(i, mapRange, grid)) {
            return null
        }
    }

    for (i in yMiddleStartIndex..yMiddleEndIndex) {
        if (!MapTile.MapUtil.hasOccupiedNeighbor(0, i, grid) && !MapTile.MapUtil.hasOccupiedNeighbor(mapRange, i, grid)) {
            return null
        }
    }

    val validCornerInfo = counts.corners
    // Each corner adds its count beyond 1: counts 3, 2, 1, 0 give 2 + 1 + 0 + 0 = 3, which passes;
    // a total above 4 rejects the ellipse.
    val invalidCornerCount = Math.max(validCornerInfo.topLeft - 1, 0) +
            Math.max(validCornerInfo.topRight - 1, 0) +
            Math.max(validCornerInfo.bottomLeft - 1, 0) +
            Math.max(validCornerInfo.bottomRight - 1, 0)
    if (invalidCornerCount > 4) return null

    // 11 / 2.0 is 5.5, so the reference cells lie at index 5 and 6 along each outer edge of the 12
    // by 12 grid: column 0 or 11 for the side cells, and row 0 or 11 for the top and bottom cells.
    val centerIndex = 11 / 2.0
    val midXStartIndex = Math.floor(centerIndex).toInt()
    val midXEndIndex = Math.ceil(centerIndex).toInt()
    val midYStartIndex = Math.floor(centerIndex).toInt()
    val midYEndIndex = Math.ceil(centerIndex).toInt()

    val leftCenterCell = GridCell(midXStartIndex, 0)
    val rightCenterCell = GridCell(midXEndIndex, 0)
    val topCenterCell = GridCell(0, midYStartIndex)
    val bottomCenterCell = GridCell(0, midYEndIndex)
    val leftCenterCell2 = GridCell(midXStartIndex, 11)
    val rightCenterCell2 = GridCell(midXEndIndex, 11)
    val topCenterCell2 = GridCell(11, midYStartIndex)
    val bottomCenterCell2 = GridCell(11, midYEndIndex)

    // Each side gathers the cells collectOccupied returns around both middle indices of that edge,
    // addressed in the 0..mapRange range.
    val leftCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(0, yMiddleStartIndex, grid))
            addAll(MapTile.MapUtil.collectOccupied(0, yMiddleEndIndex, grid))
        }
    val topCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(xMiddleStartIndex, 0, grid))
            addAll(MapTile.MapUtil.collectOccupied(xMiddleEndIndex, 0, grid))
        }
    val rightCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(mapRange, yMiddleStartIndex, grid))
            addAll(MapTile.MapUtil.collectOccupied(mapRange, yMiddleEndIndex, grid))
        }
    val bottomCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(xMiddleStartIndex, mapRange, grid))
            addAll(MapTile.MapUtil.collectOccupied(xMiddleEndIndex, mapRange, grid))
        }

    // Each side keeps the collected cells nearest its two reference cells; both may be the same
    // cell, and both are null when nothing was collected.
    val leftCell1 = leftCells.minWithOrNull(compareBy<GridCell> { leftCenterCell.distanceTo(it) })
    val leftCell2 = leftCells.minWithOrNull(compareBy<GridCell> { rightCenterCell.distanceTo(it) })

    val topCell1 = topCells.minWithOrNull(compareBy<GridCell> { topCenterCell.distanceTo(it) })
    val topCell2 = topCells.minWithOrNull(compareBy<GridCell> { bottomCenterCell.distanceTo(it) })

    val rightCell1 = rightCells.minWithOrNull(compareBy<GridCell> { leftCenterCell2.distanceTo(it) })
    val rightCell2 = rightCells.minWithOrNull(compareBy<GridCell> { rightCenterCell2.distanceTo(it) })

    val bottomCell1 = bottomCells.minWithOrNull(compareBy<GridCell> { topCenterCell2.distanceTo(it) })
    val bottomCell2 = bottomCells.minWithOrNull(compareBy<GridCell> { bottomCenterCell2.distanceTo(it) })

    val leftCells2 = arrayListOf(leftCell1, leftCell2)
    val topCells2 = arrayListOf(topCell1, topCell2)
    val rightCells2 = arrayListOf(rightCell1, rightCell2)
    val bottomCells2 = arrayListOf(bottomCell1, bottomCell2)

    val rect = computeBounds(points)

    // Midpoints of the box sides; center holds the midpoint of the left side.
    val center = PointF(rect.left, rect.centerY())
    val topCenter = PointF(rect.centerX(), rect.top)
    val rightCenter = PointF(rect.right, rect.centerY())
    val bottomCenter = PointF(rect.centerX(), rect.bottom)

    var left: PointF? = null
    // For each chosen cell, takes the sample closest to the box side along one axis; left ends up
    // as the value for the last non-null cell in the pair, so it is null if that cell holds no
    // samples.
    for (cell in leftCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.x - center.x) })
        if (left != null && dot != null) {
            PointF(left.x - center.x, left.y - center.y).length()
            PointF(dot.x - center.x, dot.x - center.y).length()
        }
        left = dot
    }

    var top: PointF? = null
    for (cell in topCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.y - topCenter.y) })
        if (top != null && dot != null) {
            PointF(top.x - topCenter.x, top.y - topCenter.y).length()
            PointF(dot.x - topCenter.x, dot.x - topCenter.y).length()
        }
        top = dot
    }

    var right: PointF? = null
    for (cell in rightCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.x - rightCenter.x) })
        if (right != null && dot != null) {
            PointF(right.x - rightCenter.x, right.y - rightCenter.y).length()
            PointF(dot.x - rightCenter.x, dot.x - rightCenter.y).length()
        }
        right = dot
    }

    var bottom: PointF? = null
    for (cell in bottomCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.y - bottomCenter.y) })
        if (bottom != null && dot != null) {
            PointF(bottom.x - bottomCenter.x, bottom.y - bottomCenter.y).length()
            PointF(dot.x - bottomCenter.x, dot.x - bottomCenter.y).length()
        }
        bottom = dot
    }

    // The horizontal size comes from the left and right samples when both exist, otherwise from
    // the box width.
    val widthValue = if (left != null && right != null) {
        right.x - left.x
    } else rect.width()

    val heightValue = if (top != null && bottom != null) {
        bottom.y - top.y
    } else rect.height()

    // All four side samples are required; without them no ellipse is returned.
    if (left != null
        && top != null
        && right != null
        && bottom != null
    ) {
        val ellipseTopLeftPoint = PointF()
        val ellipseBottomRightPoint = PointF()
        var w = widthValue / 2.0f
        var h = heightValue / 2.0f

        when {
            // Sizes within 20% of each other snap to a circle: w 50 and h 45 give 36 < 50 < 54, so
            // h becomes 50. The first branch that matches wins.
            h * 0.8f < w && w < h * 1.2f -> {
                h = w
            }
            w * 0.8f < h && h < w * 1.2f -> {
                w = h
            }
        }

        // The ellipse is centred on the box centre, not on the midpoint of the side samples.
        ellipseTopLeftPoint.x = rect.centerX() - w
        ellipseTopLeftPoint.y = rect.centerY() - h
        ellipseBottomRightPoint.x = rect.centerX() + w
        ellipseBottomRightPoint.y = rect.centerY() + h

        return EllipseShape(
            ellipseTopLeftPoint,
            ellipseBottomRightPoint
        )
    }

    return null
}

/**
 * Reduces the samples to vertices. It marks direction changes by 90-degree sector, adds split
 * points between them, then merges nearby corners and drops near-collinear vertices. Two vertices
 * give a LineShape, or in curve mode whatever ShapeDetector.detectShape returns; more vertices
 * give a PolylineShape.
 */
fun fitPolyline(points: ArrayList<PointF>, grid: List<List<MapTile>>): ShapeBase? {

    //传入点集至少需要2个点
    if (points.size < 2) return null

    //路径节点：记录方向发生变化的点的索引
    val pathNodes = ArrayList<PathNode>()

    val p0 = points[0]
    var p1 = points[1]
    //p0 -> p1的方向
    val d0 = normalized(PointF(p1.x - p0.x, p1.y - p0.y))
    // Direction of the first segment in degrees from 0 to 360: atan2's negative range is shifted
    // up by 2π.
    val angle0 = Math.atan2(d0.y.toDouble(), d0.x.toDouble()).toFloat()
    val fixAngle0 = if (angle0 < 0f) (angle0 + 2 * Math.PI).toFloat() else angle0
    var lastDegree = (fixAngle0 / Math.PI * 180.0).toFloat()
    // Type 0 marks a main node where the direction changes; the first sample is always one.
    pathNodes.add(PathNode(0, 0))
    var pendingDegree: Float? = null
    for (i in 2 until points.size) {
        val point = points[i]
        //p1 -> point 的方向
        val direction = normalized(PointF(point.x - p1.x, point.y - p1.y))
        var angle = Math.atan2(direction.y.toDouble(), direction.x.toDouble()).toFloat()
        if (angle < 0f) {
            angle = (angle + 2 * Math.PI).toFloat()
        }
        val degree = (angle / Math.PI * 180.0).toFloat()
        //每九十度为一个象限等级
        val stateDegree = (degree / 90f).toInt() + 1
        val lastState = (lastDegree / 90f).toInt() + 1

        // Only sector changes can add a node; a turn from 10 to 80 degrees stays in sector 1 and
        // adds nothing.
        if (lastState != stateDegree) {
            // Crossing into a neighbouring sector by at most 20 degrees is deferred rather than
            // made a node: 85 to 95 differs by 10. The floorMod form covers the wrap from 355 to
            // 5: sectors 4 and 1 become 0 and 1, and 360 - 350 = 10.
            if (abs(stateDegree - lastState) == 1 && abs(degree - lastDegree) <= 20f ||
                abs(Math.floorMod(stateDegree, 4) - Math.floorMod(lastState, 4)) == 1 && 360f - abs(degree - lastDegree) <= 20f
            ) {
                //跨象限但角度差较小，暂记上一次的角度
                pendingDegree = lastDegree
            } else {
                // Otherwise the previous sample, i - 1, is where the direction changed.
                pathNodes.add(PathNode(0, i - 1))
                pendingDegree = null
            }
        } else if (pendingDegree != null) {
            val pendingState = (pendingDegree / 90f).toInt() + 1
            if (!(abs(stateDegree - pendingState) == 1 && abs(degree - pendingDegree) <= 20f) &&
                !(abs(Math.floorMod(stateDegree, 4) - Math.floorMod(pendingState, 4)) == 1 && 360f - abs(degree - pendingDegree) <= 20f)
            ) {
                pathNodes.add(PathNode(0, i - 1))
                pendingDegree = null
            }
        }
        // lastDegree always follows the latest segment, while pendingDegree holds the heading from
        // before a deferred crossing.
        p1 = point
        lastDegree = degree
    }

    //最后一个点不是路径节点
    if (pathNodes.lastOrNull()?.index != (points.size - 1)) {
        //添加最后点为路径
        pathNodes.add(PathNode(0, points.size - 1))
    }

    //插入其他分割点
    for (i in pathNodes.size - 1 downTo 1) {
        // Each neighbouring pair of nodes, walked from the end, is split further with
        // findSplitPoints.
        val preDot = pathNodes[i - 1]
        val curDot = pathNodes[i]

        val disPoints = ArrayList<PathNode>()
        if (preDot.index >= 0
            && curDot.index >= 0
        ) {
            val lineStart = points[preDot.index]
            val lineEnd = points[curDot.index]
            val lineDiff = normalized(
                PointF(
                    lineEnd.x - lineStart.x,
                    lineEnd.y - lineStart.y
                )
            )
            // Split indices lie inside the range between the two node indices, since
            // findSplitPoints returns only midpoints of its subranges.
            val splitPoints = findSplitPoints(preDot.index, curDot.index, points)
            splitPoints.forEach {
                val disNormalized = normalized(
                    PointF(
                        points[it].x - lineStart.x,
                        points[it].y - lineStart.y
                    )
                )
                // A split point is kept unless the computed angle is exactly 180 degrees; each
                // kept one becomes a type 1 node at its sample index.
                var fixAngle = Math.toDegrees(
                    Math.atan2((lineDiff.y - disNormalized.y).toDouble(), (disNormalized.x - lineDiff.x).toDouble())
                ).toFloat()
                if (fixAngle < 0f) fixAngle += 360f
                if (fixAngle != 180f) {
                    disPoints.add(PathNode(1, it))
                }
            }
        }

        // Inserting at i shifts only the following nodes, which the backward walk has already
        // handled.
        pathNodes.addAll(i, disPoints)
    }

    //Compress
    val compressPoints = ArrayList<PointF>()
    val groupPoints = ArrayList<PointF>()

    // 20 degrees in radians, about 0.349.
    val minSpread = 20.0f * Math.PI / 180.0 //直线允许的最小夹角
    groupPoints.add(points[0])
    val rect = computeBounds(points)
    // Distance under which corners merge into one group: for a 300 by 200 box, the larger side /
    // 10 gives 30 units.
    val minDist = Math.max(rect.width(), rect.height()) / 10f

    //取组内点的平均值并清空组
    fun takeGroupCenter(): PointF {
        // Averages the samples in the group and empties it; callers add the next sample right
        // after, so the group is never empty when averaged.
        var groupTotal = PointF()
        val groupCount = groupPoints.size
        for (groupPoint in groupPoints) {
            groupTotal = PointF(groupTotal.x + groupPoint.x, groupTotal.y + groupPoint.y)
        }
        groupPoints.clear()
        val count = groupCount.toFloat()
        return PointF(groupTotal.x / count, groupTotal.y / count)
    }

    //与前两个顶点几乎共线时替换最后一个顶点
    fun addVertex(vertex: PointF) {
        // If the new vertex lies within minSpread of the direction from the second-last vertex to
        // the last one, measured at the second-last, the last vertex is dropped and the line is
        // extended. For example, (0, 0), (10, 0) and a new (20, 3) form about 8.5 degrees, so (10,
        // 0) is replaced by (20, 3).
        if (compressPoints.size >= 2) {
            val firstDot = compressPoints[compressPoints.size - 2]
            val lastDot = compressPoints[compressPoints.size - 1]
            val spread = Math.acos(
                GeometryUtils.dotProduct(
                    GeometryUtils.normalizeVector(PointF(lastDot.x - firstDot.x, lastDot.y - firstDot.y)),
                    GeometryUtils.normalizeVector(PointF(vertex.x - firstDot.x, vertex.y - firstDot.y))
                ).toDouble()
            )
            if (Math.abs(spread) < minSpread && compressPoints.isNotEmpty()) {
                compressPoints.removeAt(compressPoints.lastIndex)
            }
        }
        compressPoints.add(vertex)
    }

    // i always points at a main (type 0) node; split nodes between two main nodes are visited
    // through midCount.
    var i = 0
    while (i < pathNodes.size) {
        val mainDot = pathNodes[i]
        // Finds the next main node after i; when none is left, the current group is closed as the
        // final vertex.
        var nextMainIndex = -1
        for (j in i + 1 until pathNodes.size) {
            if (pathNodes[j].type == 0) {
                nextMainIndex = j
                break
            }
        }
        if (nextMainIndex < 0) {
            addVertex(takeGroupCenter())
            break
        }

        val nextDot = pathNodes[nextMainIndex]
        val mainPoint = points[mainDot.index]
        val nextPoint = points[nextDot.index]
        // Distance is measured from the current main sample, not from the group centre, so a chain
        // of close corners can keep one group growing.
        if (PointF(nextPoint.x - mainPoint.x, nextPoint.y - mainPoint.y).length() <= minDist) {
            groupPoints.add(nextPoint)
        } else {
            // A far next corner closes the group: its centre becomes a vertex, and the next corner
            // seeds a new group.
            val groupCenter = takeGroupCenter()
            addVertex(groupCenter)
            groupPoints.add(nextPoint)

            val curLastDotLine = normalized(
                PointF(nextPoint.x - groupCenter.x, nextPoint.y - groupCenter.y)
            )
            // Split nodes between the two corners are tested against the line from the group
            // centre to the next corner, and are added directly without the collinear check in
            // addVertex.
            for (midCount in i + 1 until nextMainIndex) {
                //中间节点
                val midDot = points[pathNodes[midCount].index]
                val direction = normalized(
                    PointF(midDot.x - groupCenter.x, midDot.y - groupCenter.y)
                )
                val length = PointF(midDot.x - groupCenter.x, midDot.y - groupCenter.y).length()
                val spread = Math.acos((curLastDotLine.y * direction.y + curLastDotLine.x * direction.x).toDouble())

                // A split node is kept only if it is farther than minDist and off the
                // group-to-next line by at least minSpread (a rounding past 1 makes acos NaN:
                // such a node is on the line).
                if (length > minDist && Math.abs(spread) >= minSpread) {
                    compressPoints.add(midDot)
                }
            }
        }
        i = nextMainIndex
    }

    // Fewer than two vertices fall back to a straight line from the first to the last sample.
    if (compressPoints.size < 2) {
        compressPoints.clear()

        points.firstOrNull()?.let {
            compressPoints.add(it)
        }

        points.lastOrNull()?.let {
            compressPoints.add(it)
        }
    }
    if (compressPoints.size == 2) {
        // In curve mode the detector may replace the straight line; a null result keeps the line.
        if (shapeMode == ShapeType.curve.value) {
            val curveData = ShapeDetector.detectShape(shapeMode, points, compressPoints)

            if (curveData != null) {
                return PolylineShape(
                    curveData.first,
                    curveData.second
                )
            }
        }
        val startPoint = compressPoints[0]
        val endPoint = compressPoints[1]
        return LineShape(startPoint, endPoint)
    } else {
        val resultShape = shapeMode
        val handlePoints = ArrayList<PointF>()
        val lastPointIndex = compressPoints.size - 1

        val pointerGroup = ArrayList<PointHolder>().apply {
            compressPoints.forEach { pointF ->
                add(PointHolder(pointF))
            }
        }
        if (PointF(
                compressPoints[lastPointIndex].x - compressPoints[0].x,
                compressPoints[lastPointIndex].y - compressPoints[0].y
            ).length() < 30f
        ) {
            if (pointerGroup.isNotEmpty()) {
                pointerGroup.removeAt(pointerGroup.lastIndex)
            }
            pointerGroup.add(
                PointHolder(compressPoints[lastPointIndex])
            )
        }

        pointerGroup.forEach {
            handlePoints.add(it.position)
        }

        // detectShape receives the mode, all samples and the vertices; a non-null result's two
        // parts build the PolylineShape, and otherwise the vertices alone do.
        val curveData = ShapeDetector.detectShape(resultShape, points, handlePoints)

        if (curveData != null) {
            return PolylineShape(
                curveData.first,
                curveData.second
            )
        } else {
            return PolylineShape(handlePoints)
        }
    }
}

/**
 * Fits a rhombus whose vertices sit around the centre of the stroke's bounding box, spaced by
 * samples found near the middle of each side. It needs an empty middle, occupied neighbours on
 * both opposite edges at the middle indices, corner counts summing to at least 2, and a closed
 * cycle of side cells.
 */
fun fitDiamondShape(points: ArrayList<PointF>, grid: List<List<MapTile>>): RhombusShape? {
    val counts = MapTile.MapUtil.countEdgeOccupancy(grid)
    // cellNum is 6 once recognize has set cellSize, so the middle indices are 2 and 3 and mapRange
    // is 5, as in fitBoundingBox.
    val cellNum = 12 / (12 / cellSize)
    val middle = ((cellNum - 1.0f) / 2.0f).toDouble()
    val xMiddleStartIndex = Math.floor(middle).toInt()
    val xMiddleEndIndex = Math.ceil(middle).toInt()
    val yMiddleStartIndex = Math.floor(middle).toInt()
    val yMiddleEndIndex = Math.ceil(middle).toInt()
    val mapRange = cellNum - 1
    if (counts.middle.startCount > 0) {
        return null
    }
    // Both opposite edges need an occupied neighbour at each middle index, whereas fitBoundingBox
    // accepts either one.
    for (i in xMiddleStartIndex..xMiddleEndIndex) {
        if (!MapTile.MapUtil.hasOccupiedNeighbor(i, 0, grid) || !MapTile.MapUtil.hasOccupiedNeighbor(i, mapRange, grid)) {
            return null
        }
    }

    for (i in yMiddleStartIndex..yMiddleEndIndex) {
        if (!MapTile.MapUtil.hasOccupiedNeighbor(0, i, grid) || !MapTile.MapUtil.hasOccupiedNeighbor(mapRange, i, grid)) {
            return null
        }
    }
    val validCornerInfo = counts.corners
    // Corner counts are clamped at 0 and summed: 1, 0, 1, 0 gives 2, the least allowed.
    val cornerCount = Math.max(validCornerInfo.topLeft, 0) +
            Math.max(validCornerInfo.topRight, 0) +
            Math.max(validCornerInfo.bottomLeft, 0) +
            Math.max(validCornerInfo.bottomRight, 0)
    if (cornerCount < 2) {
        return null
    }

    // 5.5 splits into reference indices 5 and 6, the middle of each outer edge of the 12 by 12
    // grid.
    val cellNumD = 11 / 2.0
    val xMiddleStartIndex2 = Math.floor(cellNumD).toInt()
    val xMiddleEndIndex2 = Math.ceil(cellNumD).toInt()
    val yMiddleStartIndex2 = Math.floor(cellNumD).toInt()
    val yMiddleEndIndex2 = Math.ceil(cellNumD).toInt()

    val leftCenterCell = GridCell(xMiddleStartIndex2, 0)
    val rightCenterCell = GridCell(xMiddleEndIndex2, 0)
    val topCenterCell = GridCell(0, yMiddleStartIndex2)
    val bottomCenterCell = GridCell(0, yMiddleEndIndex2)

    val leftCenterCell2 = GridCell(xMiddleStartIndex2, 11)
    val rightCenterCell2 = GridCell(xMiddleEndIndex2, 11)
    val topCenterCell2 = GridCell(11, yMiddleStartIndex2)
    val bottomCenterCell2 = GridCell(11, yMiddleEndIndex2)

    val leftCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(0, yMiddleStartIndex, grid))
            addAll(MapTile.MapUtil.collectOccupied(0, yMiddleEndIndex, grid))
        }
    val topCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(xMiddleStartIndex, 0, grid))
            addAll(MapTile.MapUtil.collectOccupied(xMiddleEndIndex, 0, grid))
        }
    val rightCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(mapRange, yMiddleStartIndex, grid))
            addAll(MapTile.MapUtil.collectOccupied(mapRange, yMiddleEndIndex, grid))
        }
    val bottomCells = ArrayList<GridCell>()
        .apply {
            addAll(MapTile.MapUtil.collectOccupied(xMiddleStartIndex, mapRange, grid))
            addAll(MapTile.MapUtil.collectOccupied(xMiddleEndIndex, mapRange, grid))
        }

    val leftCell1 = leftCells.minWithOrNull(compareBy<GridCell> { leftCenterCell.distanceTo(it) })
    val leftCell2 = leftCells.minWithOrNull(compareBy<GridCell> { rightCenterCell.distanceTo(it) })

    val topCell1 = topCells.minWithOrNull(compareBy<GridCell> { topCenterCell.distanceTo(it) })
    val topCell2 = topCells.minWithOrNull(compareBy<GridCell> { bottomCenterCell.distanceTo(it) })

    val rightCell1 = rightCells.minWithOrNull(compareBy<GridCell> { leftCenterCell2.distanceTo(it) })
    val rightCell2 = rightCells.minWithOrNull(compareBy<GridCell> { rightCenterCell2.distanceTo(it) })

    val bottomCell1 = bottomCells.minWithOrNull(compareBy<GridCell> { topCenterCell2.distanceTo(it) })
    val bottomCell2 = bottomCells.minWithOrNull(compareBy<GridCell> { bottomCenterCell2.distanceTo(it) })

    val leftCells2 = arrayListOf(leftCell1, leftCell2)
    val topCells2 = arrayListOf(topCell1, topCell2)
    val rightCells2 = arrayListOf(rightCell1, rightCell2)
    val bottomCells2 = arrayListOf(bottomCell1, bottomCell2)

    val rect = computeBounds(points)
    val leftCenter = PointF(rect.left, rect.centerY())
    val topCenter = PointF(rect.centerX(), rect.top)
    val rightCenter = PointF(rect.right, rect.centerY())
    val bottomCenter = PointF(rect.centerX(), rect.bottom)

    var left: PointF? = null
    var lastLeftCell: GridCell? = null
    // Same side-sample search as in fitBoundingBox; lastLeftCell also records the last non-null
    // cell, which the connectivity cycle uses.
    for (cell in leftCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.x - leftCenter.x) })
        if (left != null && dot != null) {
            PointF(left.x - leftCenter.x, left.y - leftCenter.y).length()
            PointF(dot.x - leftCenter.x, dot.x - leftCenter.y).length()
        }
        left = dot
        lastLeftCell = cell
    }
    var top: PointF? = null
    var lastTopCell: GridCell? = null
    for (cell in topCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.y - topCenter.y) })
        if (top != null && dot != null) {
            PointF(top.x - topCenter.x, top.y - topCenter.y).length()
            PointF(dot.x - topCenter.x, dot.x - topCenter.y).length()
        }
        top = dot
        lastTopCell = cell
    }
    var right: PointF? = null
    var lastRightCell: GridCell? = null
    for (cell in rightCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.x - rightCenter.x) })
        if (right != null && dot != null) {
            PointF(right.x - rightCenter.x, right.y - rightCenter.y).length()
            PointF(dot.x - rightCenter.x, dot.x - rightCenter.y).length()
        }
        right = dot
        lastRightCell = cell
    }
    var bottom: PointF? = null
    var lastBottomCell: GridCell? = null
    for (cell in bottomCells2) {
        if (cell == null) continue
        val dot = grid[cell.row][cell.column].linksOut
            .minWithOrNull(compareBy<PointF> { abs(it.y - bottomCenter.y) })
        if (bottom != null && dot != null) {
            PointF(bottom.x - bottomCenter.x, bottom.y - bottomCenter.y).length()
            PointF(dot.x - bottomCenter.x, dot.x - bottomCenter.y).length()
        }
        bottom = dot
        lastBottomCell = cell
    }

    //四条边的格子首尾相连
    if (lastTopCell?.isConnectedTo(grid, lastLeftCell) == true &&
        lastLeftCell?.isConnectedTo(grid, lastBottomCell) == true &&
        lastBottomCell?.isConnectedTo(grid, lastRightCell) == true &&
        lastRightCell?.isConnectedTo(grid, lastTopCell) == true
    ) {
        // Reached only if isConnectedTo holds from top to left, left to bottom, bottom to right
        // and right back to top.
        val widthValue = if (left != null && right != null) {
            right.x - left.x
        } else rect.width()

        val heightValue = if (top != null && bottom != null) {
            bottom.y - top.y
        } else rect.height()

        if (left != null
            && top != null
            && right != null
            && bottom != null
        ) {
            val halfWidth = widthValue / 2.0f
            val halfHeight = heightValue / 2.0f
            // Vertices in the order top, left, bottom, right around the box centre: a centre of
            // (150, 100) with left and right samples at x 55 and 245 gives a half width of 95, so
            // the side vertices lie at x 55 and 245.
            return RhombusShape(
                PointF(rect.centerX(), rect.centerY() - halfHeight),
                PointF(rect.centerX() - halfWidth, rect.centerY()),
                PointF(rect.centerX(), rect.centerY() + halfHeight),
                PointF(rect.centerX() + halfWidth, rect.centerY())
            )
        }
    }

    return null
}

/**
 * Fits a triangle according to which grid edges are fully lined with occupied neighbours. Two full
 * adjacent edges give a triangle in that corner, and one full edge puts the apex on the opposite
 * grid edge. With no full edge, anchors are built from runs of occupied cells on the four outer
 * edges. Full opposite edges reject the triangle.
 */
fun fitCorner(points: ArrayList<PointF>, grid: List<List<MapTile>>): TriangleShape? {
    val counts = MapTile.MapUtil.countEdgeOccupancy(grid)

    // With cellSize 6, cellNum is 2 and subCellNum is 12 / 2 - 1 = 5, so edges are checked at
    // indices 0..5; with cellSize still at 1 these become 12 and 0.
    val cellNum = 12 / cellSize
    val subCellNum = (12 / cellNum) - 1

    var isTopAllOut = true
    var isBottomAllOut = true
    if (subCellNum >= 0) {
        // An edge flag stays true only if every index from 0 to subCellNum has an occupied
        // neighbour; one miss clears it.
        for (i in 0..subCellNum) {
            if (!MapTile.MapUtil.hasOccupiedNeighbor(i, 0, grid)) {
                isTopAllOut = false
            }
            if (!MapTile.MapUtil.hasOccupiedNeighbor(i, subCellNum, grid)) {
                isBottomAllOut = false
            }
        }
    }
    // Full top and bottom edges here, or full left and right edges below, reject the triangle.
    if (isTopAllOut && isBottomAllOut) return null

    var isLeftAllOut = true
    var isRightAllOut = true
    if (subCellNum >= 0) {
        for (i in 0..subCellNum) {
            if (!MapTile.MapUtil.hasOccupiedNeighbor(0, i, grid)) {
                isLeftAllOut = false
            }
            if (!MapTile.MapUtil.hasOccupiedNeighbor(subCellNum, i, grid)) {
                isRightAllOut = false
            }
        }
    }
    if (isLeftAllOut && isRightAllOut) return null

    val side = counts.side
    val bottom = counts.bottom

    // Full top and left edges: the other two vertices are searched near the opposite corners, and
    // the triangle is built only if the third cell is connected to the second.
    if (isTopAllOut && isLeftAllOut) {
        if (side.endCount == 0 && bottom.startCount >= 0 && bottom.endCount == 0) {
            val firstCells = MapTile.MapUtil.collectOccupied(0, 0, grid)
            val secondCells = MapTile.MapUtil.collectOccupied(subCellNum, 0, grid)
            val thirdCells = MapTile.MapUtil.collectOccupied(0, subCellNum, grid)

            val cornerTopLeft = GridCell(0, 0)
            val cornerBottomLeft = GridCell(11, 0)
            val cornerBottomRight = GridCell(11, 11)
            val cell1 = firstCells.minWithOrNull(compareBy<GridCell> { cornerTopLeft.distanceTo(it) })
            val cell2 = secondCells.minWithOrNull(compareBy<GridCell> { cornerBottomRight.distanceTo(it) })
            val cell3 = thirdCells.minWithOrNull(compareBy<GridCell> { cornerBottomLeft.distanceTo(it) })

            if (cell3?.isConnectedTo(grid, cell2) == true) {
                return ShapeBase.Triangles.fromVertices(points, grid, cell1, cell2, cell3)
            }
        }
    } else if (isTopAllOut && isRightAllOut) {
        // Full top and right edges: here the third cell must connect to the first.
        if (side.strokeCount == 0 && bottom.startCount >= 0 && bottom.strokeCount == 0) {
            val firstCells = MapTile.MapUtil.collectOccupied(0, 0, grid)
            val secondCells = MapTile.MapUtil.collectOccupied(subCellNum, 0, grid)
            val thirdCells = MapTile.MapUtil.collectOccupied(subCellNum, subCellNum, grid)

            val cornerTopLeft = GridCell(0, 0)
            val cornerTopRight = GridCell(0, 11)
            val cornerBottomRight = GridCell(11, 11)
            val cell1 = firstCells.minWithOrNull(compareBy<GridCell> { cornerTopLeft.distanceTo(it) })
            val cell2 = secondCells.minWithOrNull(compareBy<GridCell> { cornerTopRight.distanceTo(it) })
            val cell3 = thirdCells.minWithOrNull(compareBy<GridCell> { cornerBottomRight.distanceTo(it) })

            if (cell3?.isConnectedTo(grid, cell1) == true) {
                return ShapeBase.Triangles.snapTopRight(points, grid, cell1, cell2, cell3)
            }
        }
    } else {
        val top = counts.top
        // The bottom cases use the top counts in place of the side counts.
        if (isBottomAllOut && isLeftAllOut) {
            if (top.endCount == 0 && bottom.startCount >= 0 && bottom.endCount == 0) {
                val firstCells = MapTile.MapUtil.collectOccupied(0, subCellNum, grid)
                val secondCells = MapTile.MapUtil.collectOccupied(subCellNum, subCellNum, grid)
                val thirdCells = MapTile.MapUtil.collectOccupied(0, 0, grid)

                val cornerBottomLeft = GridCell(11, 0)
                val cornerBottomRight = GridCell(11, 11)
                val cornerTopLeft = GridCell(0, 0)
                val cell1 = firstCells.minWithOrNull(compareBy<GridCell> { cornerBottomLeft.distanceTo(it) })
                val cell2 = secondCells.minWithOrNull(compareBy<GridCell> { cornerBottomRight.distanceTo(it) })
                val cell3 = thirdCells.minWithOrNull(compareBy<GridCell> { cornerTopLeft.distanceTo(it) })

                if (cell3?.isConnectedTo(grid, cell2) == true) {
                    return ShapeBase.Triangles.snapBottomLeft(points, grid, cell1, cell2, cell3)
                }
            }
        } else if (isBottomAllOut && isRightAllOut) {
            if (top.strokeCount == 0 && bottom.startCount >= 0 && bottom.strokeCount == 0) {
                val firstCells = MapTile.MapUtil.collectOccupied(0, subCellNum, grid)
                val secondCells = MapTile.MapUtil.collectOccupied(subCellNum, subCellNum, grid)
                val thirdCells = MapTile.MapUtil.collectOccupied(subCellNum, 0, grid)

                val cornerBottomLeft = GridCell(11, 0)
                val cornerBottomRight = GridCell(11, 11)
                val cornerTopRight = GridCell(0, 11)
                val cell1 = firstCells.minWithOrNull(compareBy<GridCell> { cornerBottomLeft.distanceTo(it) })
                val cell2 = secondCells.minWithOrNull(compareBy<GridCell> { cornerBottomRight.distanceTo(it) })
                val cell3 = thirdCells.minWithOrNull(compareBy<GridCell> { cornerTopRight.distanceTo(it) })

                if (cell3?.isConnectedTo(grid, cell1) == true) {
                    return ShapeBase.Triangles.snapBottomRight(points, grid, cell1, cell2, cell3)
                }
            }
        } else if (isTopAllOut) {
            // Integer division: the two counts may sum to at most 5 for their half to stay within
            // cellNum 2.
            if ((bottom.strokeCount + bottom.endCount) / 2 <= cellNum) {
                val topCells = MapTile.MapUtil.collectOccupied(0, 0, grid)
                val rightCells = MapTile.MapUtil.collectOccupied(subCellNum, 0, grid)
                val sideDots = ArrayList<GridCell>()
                // The apex is the first state-1 cell found scanning row 11 from column 0; virtual
                // state-2 cells are passed over.
                for (i in 0 until 12) {
                    if (grid[11][i].state == 1) {
                        sideDots.add(GridCell(11, i))
                        break
                    }
                }

                val ideaSideCell = sideDots.firstOrNull()
                // From each collected set, the cell farthest from the apex is taken; with no apex
                // every key is null, and the check below fails anyway.
                val topCell = topCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })
                val rightCell = rightCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })

                // Both base cells must be connected to the apex.
                if (ideaSideCell != null && ideaSideCell.isConnectedTo(grid, topCell) && ideaSideCell.isConnectedTo(grid, rightCell)) {
                    return ShapeBase.Triangles.snapRightEdge(points, grid, topCell, rightCell, ideaSideCell)
                }
                return null
            }
        } else if (isBottomAllOut) {
            if ((bottom.endCount + bottom.strokeCount) / 2 <= cellNum) {
                val leftCells = MapTile.MapUtil.collectOccupied(0, subCellNum, grid)
                val bottomCells = MapTile.MapUtil.collectOccupied(subCellNum, subCellNum, grid)

                val sideDots = ArrayList<GridCell>()
                // For a full bottom edge, the apex is searched in row 0.
                for (i in 0 until 12) {
                    if (grid[0][i].state == 1) {
                        sideDots.add(GridCell(0, i))
                        break
                    }
                }

                val ideaSideCell = sideDots.firstOrNull()
                val leftCell = leftCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })
                val bottomCell = bottomCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })

                if (ideaSideCell != null && ideaSideCell.isConnectedTo(grid, leftCell) && ideaSideCell.isConnectedTo(grid, bottomCell)) {
                    return ShapeBase.Triangles.snapBottomEdge(points, grid, leftCell, bottomCell, ideaSideCell)
                }
                return null
            }
        } else if (isLeftAllOut) {
            // The left and right cases share one count guard built from the side and top start
            // counts.
            if ((side.startCount + top.startCount) / 2 <= cellNum) {
                val topCells = MapTile.MapUtil.collectOccupied(0, 0, grid)
                val rightCells = MapTile.MapUtil.collectOccupied(0, subCellNum, grid)

                val sideDots = ArrayList<GridCell>()
                for (i in 0 until 12) {
                    // For a full left edge, the apex is the first state-1 cell down column 11.
                    if (grid[i][11].state == 1) {
                        sideDots.add(GridCell(i, 11))
                        break
                    }
                }

                val ideaSideCell = sideDots.firstOrNull()
                val topCell = topCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })
                val rightCell = rightCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })

                if (ideaSideCell != null && ideaSideCell.isConnectedTo(grid, topCell) && ideaSideCell.isConnectedTo(grid, rightCell)) {
                    return ShapeBase.Triangles.snapTopEdge(points, grid, topCell, rightCell, ideaSideCell)
                }
                return null
            }
        } else if (isRightAllOut) {
            if ((side.startCount + top.startCount) / 2 <= cellNum) {
                val topCells = MapTile.MapUtil.collectOccupied(subCellNum, 0, grid)
                val bottomCells = MapTile.MapUtil.collectOccupied(subCellNum, subCellNum, grid)

                val sideDots = ArrayList<GridCell>()
                for (i in 0 until 12) {
                    // For a full right edge, the apex is the first state-1 cell down column 0.
                    if (grid[i][0].state == 1) {
                        sideDots.add(GridCell(i, 0))
                        break
                    }
                }

                val ideaSideCell = sideDots.firstOrNull()
                val leftCell = topCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })
                val bottomCell = bottomCells.maxWithOrNull(compareBy<GridCell> { ideaSideCell?.distanceTo(it) })

                if (ideaSideCell != null && ideaSideCell.isConnectedTo(grid, leftCell) && ideaSideCell.isConnectedTo(grid, bottomCell)) {
                    return ShapeBase.Triangles.snapLeftEdge(points, grid, leftCell, bottomCell, ideaSideCell)
                }
                return null
            }
        } else if (!isTopAllOut && !isBottomAllOut && !isLeftAllOut && !isRightAllOut) {
            // No edge is full: anchors are gathered in the order top, left, bottom, right, then
            // checked to form a closed connected loop.
            val anchors = ArrayList<EdgeAnchor>()

            // 各边上连续占用格子的区段
            val topRuns = ArrayList<CellRun>()
            var topRun: CellRun? = null
            // Builds runs of consecutive occupied cells along row 0; any non-zero state counts, so
            // virtual fill cells extend a run, and a run reaching column 11 is added after the
            // loop.
            for (column in 0..11) {
                if (isOccupied(grid, 0, column)) {
                    if (topRun == null) topRun = CellRun(0, column)
                    topRun.end.row = 0
                    topRun.end.column = column
                } else {
                    if (topRun != null) topRuns.add(topRun)
                    topRun = null
                }
            }
            if (topRun != null) topRuns.add(topRun)

            val bottomRuns = ArrayList<CellRun>()
            var bottomRun: CellRun? = null
            for (column in 0..11) {
                if (isOccupied(grid, 11, column)) {
                    if (bottomRun == null) bottomRun = CellRun(11, column)
                    bottomRun.end.row = 11
                    bottomRun.end.column = column
                } else {
                    if (bottomRun != null) bottomRuns.add(bottomRun)
                    bottomRun = null
                }
            }
            if (bottomRun != null) bottomRuns.add(bottomRun)

            val leftRuns = ArrayList<CellRun>()
            var leftRun: CellRun? = null
            for (row in 0..11) {
                if (isOccupied(grid, row, 0)) {
                    if (leftRun == null) leftRun = CellRun(row, 0)
                    leftRun.end.row = row
                    leftRun.end.column = 0
                } else {
                    if (leftRun != null) leftRuns.add(leftRun)
                    leftRun = null
                }
            }
            if (leftRun != null) leftRuns.add(leftRun)

            val rightRuns = ArrayList<CellRun>()
            var rightRun: CellRun? = null
            for (row in 0..11) {
                if (isOccupied(grid, row, 11)) {
                    if (rightRun == null) rightRun = CellRun(row, 11)
                    rightRun.end.row = row
                    rightRun.end.column = 11
                } else {
                    if (rightRun != null) rightRuns.add(rightRun)
                    rightRun = null
                }
            }
            if (rightRun != null) rightRuns.add(rightRun)

            // Only the first run on each edge is used.
            val firstTopRun = topRuns.firstOrNull()
            if (firstTopRun != null) {
                val start = firstTopRun.start
                val end = firstTopRun.end
                // A run shorter than cellNum * 2 = 4 gives one anchor at its truncated midpoint,
                // so columns 3 to 6 give (3 + 6) / 2 = 4.5, column 4; a longer run gives both of
                // its ends.
                if (start.distanceTo(end) < cellNum * 2.0f) {
                    anchors.add(
                        TopAnchor(((end.row + start.row) / 2.0f).toInt(), ((end.column + start.column) / 2.0f).toInt())
                    )
                } else {
                    val corner = EdgeAnchor(0, 0)
                    val runAnchors = arrayListOf(TopAnchor(start), TopAnchor(end))
                    // The two ends are ordered by distance from the top-left corner cell.
                    anchors.addAll(runAnchors.sortedWith(compareBy<TopAnchor> { corner.distanceTo(it) }))
                }
            }

            val firstLeftRun = leftRuns.firstOrNull()
            if (firstLeftRun != null) {
                var leftAnchors: MutableList<LeftAnchor> = ArrayList()
                val start = firstLeftRun.start
                val end = firstLeftRun.end
                val length = start.distanceTo(end)
                val limit = cellNum * 2.0f
                if (length < limit) {
                    leftAnchors.add(
                        LeftAnchor(((end.row + start.row) / 2.0f).toInt(), ((end.column + start.column) / 2.0f).toInt())
                    )
                } else {
                    val corner = EdgeAnchor(11, 0)
                    val runAnchors = arrayListOf(LeftAnchor(start), LeftAnchor(end))
                    // Left anchors are ordered by distance from the bottom-left corner cell.
                    leftAnchors = runAnchors.sortedWith(compareBy<LeftAnchor> { corner.distanceTo(it) }).toMutableList()
                }
                // If the last top anchor and the first left anchor are closer than the limit, both
                // are replaced by one anchor. It is the occupied column-0 cell nearest a target
                // built from the top anchor's row and the left anchor's column, or the left anchor
                // itself if column 0 holds none.
                val lastTop = anchors.reversed().firstOrNull { it is TopAnchor }
                val firstLeft = leftAnchors.firstOrNull()
                if (lastTop != null && firstLeft != null && lastTop.distanceTo(firstLeft) < limit) {
                    val index = anchors.indexOfLast { it == lastTop }
                    if (index >= 0) {
                        anchors.removeAt(index)
                    }
                    if (leftAnchors.isNotEmpty()) {
                        leftAnchors.removeAt(0)
                    }
                    val target = LeftAnchor(lastTop.row, firstLeft.column)
                    val edgeCells = ArrayList<GridCell>()
                    for (row in 0..11) {
                        if (isOccupied(grid, row, 0)) {
                            edgeCells.add(GridCell(row, 0))
                        }
                    }
                    val nearest = edgeCells.minWithOrNull(compareBy<GridCell> { target.toCell().distanceTo(it) })
                    anchors.add(if (nearest != null) LeftAnchor(nearest) else firstLeft)
                }
                anchors.addAll(leftAnchors)
            }

            val firstBottomRun = bottomRuns.firstOrNull()
            if (firstBottomRun != null) {
                var bottomAnchors: MutableList<BottomAnchor> = ArrayList()
                val start = firstBottomRun.start
                val end = firstBottomRun.end
                val length = start.distanceTo(end)
                val limit = cellNum * 2.0f
                if (length < limit) {
                    bottomAnchors.add(
                        BottomAnchor(((end.row + start.row) / 2.0f).toInt(), ((end.column + start.column) / 2.0f).toInt())
                    )
                } else {
                    val corner = EdgeAnchor(11, 11)
                    val runAnchors = arrayListOf(BottomAnchor(start), BottomAnchor(end))
                    bottomAnchors = runAnchors.sortedWith(compareBy<BottomAnchor> { corner.distanceTo(it) }).toMutableList()
                }
                // The same merge joins the last left anchor and the first bottom anchor, searching
                // row 11.
                val lastLeft = anchors.reversed().firstOrNull { it is LeftAnchor }
                val firstBottom = bottomAnchors.firstOrNull()
                if (lastLeft != null && firstBottom != null && lastLeft.distanceTo(firstBottom) < limit) {
                    val index = anchors.indexOfLast { it == lastLeft }
                    if (index >= 0) {
                        anchors.removeAt(index)
                    }
                    if (bottomAnchors.isNotEmpty()) {
                        bottomAnchors.removeAt(0)
                    }
                    val target = BottomAnchor(firstBottom.row, lastLeft.column)
                    val edgeCells = ArrayList<GridCell>()
                    for (column in 0..11) {
                        if (isOccupied(grid, 11, column)) {
                            edgeCells.add(GridCell(11, column))
                        }
                    }
                    val nearest = edgeCells.minWithOrNull(compareBy<GridCell> { target.toCell().distanceTo(it) })
                    anchors.add(if (nearest != null) BottomAnchor(nearest) else firstBottom)
                }
                anchors.addAll(bottomAnchors)
            }

            val firstRightRun = rightRuns.firstOrNull()
            if (firstRightRun != null) {
                var rightAnchors: MutableList<RightAnchor> = ArrayList()
                val start = firstRightRun.start
                val end = firstRightRun.end
                val length = start.distanceTo(end)
                val limit = cellNum * 2.0f
                if (length < limit) {
                    rightAnchors.add(
                        RightAnchor(((end.row + start.row) / 2.0f).toInt(), ((end.column + start.column) / 2.0f).toInt())
                    )
                } else {
                    val corner = EdgeAnchor(0, 11)
                    val runAnchors = arrayListOf(RightAnchor(start), RightAnchor(end))
                    rightAnchors = runAnchors.sortedWith(compareBy<RightAnchor> { corner.distanceTo(it) }).toMutableList()
                }
                // Right anchors are merged twice: their last one with the last bottom anchor, then
                // their first one with the first top anchor, which closes the loop back to the
                // start.
                val lastBottom = anchors.reversed().firstOrNull { it is BottomAnchor }
                val lastRight = rightAnchors.lastOrNull()
                if (lastBottom != null && lastRight != null && lastBottom.distanceTo(lastRight) < limit) {
                    val index = anchors.indexOfLast { it == lastBottom }
                    if (index >= 0) {
                        anchors.removeAt(index)
                    }
                    if (rightAnchors.isNotEmpty()) {
                        rightAnchors.removeAt(rightAnchors.lastIndex)
                    }
                    val target = RightAnchor(lastBottom.row, lastRight.column)
                    val edgeCells = ArrayList<GridCell>()
                    for (row in 0..11) {
                        if (isOccupied(grid, row, 11)) {
                            edgeCells.add(GridCell(row, 11))
                        }
                    }
                    val nearest = edgeCells.minWithOrNull(compareBy<GridCell> { target.toCell().distanceTo(it) })
                    anchors.add(if (nearest != null) RightAnchor(nearest) else lastRight)
                }

                val firstTop = anchors.firstOrNull { it is TopAnchor }
                val firstRight = rightAnchors.firstOrNull()
                if (firstTop != null && firstRight != null && firstTop.distanceTo(firstRight) < limit) {
                    val index = anchors.indexOfLast { it == firstTop }
                    if (index >= 0) {
                        anchors.removeAt(index)
                    }
                    if (rightAnchors.isNotEmpty()) {
                        rightAnchors.removeAt(0)
                    }
                    val target = RightAnchor(firstTop.row, firstRight.column)
                    val edgeCells = ArrayList<GridCell>()
                    for (row in 0..11) {
                        if (isOccupied(grid, row, 11)) {
                            edgeCells.add(GridCell(row, 11))
                        }
                    }
                    val nearest = edgeCells.minWithOrNull(compareBy<GridCell> { target.toCell().distanceTo(it) })
                    if (nearest != null) {
                        anchors.add(RightAnchor(nearest))
                    } else {
                        anchors.add(firstRight)
                    }
                }
                anchors.addAll(rightAnchors)
            }

            // 相邻锚点必须相连，且首尾闭合
            for (index in 1 until anchors.size) {
                if (!anchors[index - 1].toCell().isConnectedTo(grid, anchors[index].toCell())) {
                    return null
                }
            }
            val lastAnchor = anchors.lastOrNull()
            if (lastAnchor != null && !lastAnchor.toCell().isConnectedTo(grid, anchors.firstOrNull()?.toCell())) {
                return null
            }
            return ShapeBase.Triangles.fromAnchors(points, grid, anchors)
        }
    }
    return null
}
