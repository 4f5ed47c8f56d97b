package app.gesture

import geometry.GeometryUtils
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

/**
 * Holds no state: each public check calls buildGrid on the stroke's points, so classify,
 * isComplete and isClosed each rebuild the 12x12 grid from scratch and can be called in any order.
 */
object GestureClassifier {

    /**
     * Result of buildGrid: an occupancy grid of the stroke plus thirteen region counts, which
     * classifySide, isComplete and classify read by index.
     */
    class GestureGrid {
        /**
         * Twelve rows of twelve cells, each 0 or 1; 1 means at least one point landed in that
         * cell.
         */
        var gridData:List<List<Int>> = mutableListOf()
        /**
         * Counts in fixed order, with rows as the first index: 0 columns 0..3, 1 columns 8..11, 2
         * rows 0..3, 3 rows 8..11, 4..7 the corner blocks of those bands (lt, lb, rt, rb), 8..11
         * the left, right, top and bottom bands minus their corner blocks, and 12 the marked ring
         * cells near the outer corners.
         */
        var gridScore:MutableList<Int> = mutableListOf()
        /**
         * Span of the points' x values (max minus min), not a screen size; classify compares it
         * with half the screen width.
         */
        var width:Float = 0F
        /**
         * Span of the points' y values; classify compares it with half the screen height.
         */
        var height:Float = 0F
    }
    /**
     * value holds a display label; classify in this object returns only None, ZigZag, the four
     * corner brackets, Rectangle, ClosedCurve and Bracket.
     */
    enum class GestureType(val value: String) {
        None("None"),
        LongTapBegin("LongTapBegin"),
        LongTapMoving("LongTapMoving"),
        LongTapEnded("LongTapEnded"),
        Underline("Underline"),

        ClosedCurve("Closed Curve"),
        Rectangle("Rectangle"),
        Bracket("Bracket"),
        ZigZag("ZigZag"),
        CornerBracket("Corner Bracket"),
        LeftUpperCornerBracket("Left Upper Corner Bracket"),
        RightLowerCornerBracket("Right Lower Corner Bracket"),
        LeftLowerCornerBracket("Left Lower Corner Bracket"),
        RightUpperCornerBracket("Right Uppder Corner Bracket"),
        RightAngleBracket("RightAngleBracket"),

        TRtoBLDiagonalLine("TRtoBLDiagonalLine"),
        SplitLine("SplitLine"),
        TwistLine("TwistLine"),
        SingleTap("SingleTap"),
        DoubleTap("DoubleTap"),
        Checked("Checked"),
        Diagonal("Diagonal"),
        X("X"),
        Extend("Extend")
    }
    /**
     * Result of classifySide; classify only tells none apart from the other two.
     */
    enum class SideHint {none, left, right}

    /**
     * Returns a rect of the same size centred on center; for example, center (10, 10) with a 5x5
     * rect gives (7.5, 7.5, 12.5, 12.5).
     */
    fun rectCenteredAt(center: PointF, rect: RectF): RectF {
        val x = center.x - rect.width() / 2f
        val y = center.y - rect.height() / 2f
        return RectF(x, y, x + rect.width(), y + rect.height())
    }

    /**
     * Reports whether the stroke touches the inner block of rows and columns 3..7, which an
     * outline shape should leave empty; returns true at the first marked cell it checks.
     */
    fun hasStrayCell(gridData: List<List<Int>>): Boolean {
            val indexes = intArrayOf(3, 4, 7, 8)
            for (y in 3..7) {
                for (x in 3..7) {
                    // Cells whose row and column both fall in 3, 4 or 7 are skipped unless both
                    // are 4 or 7, so (3, 3), (3, 4) and (7, 3) are ignored while (4, 4), (4, 7)
                    // and (5, 5) are checked.
                    if (indexes.contains(y) && indexes.contains(x)) {
                        if (y == 4 || y == 7) {
                            if (x == 4 || x == 7) {
                            }
                            else {
                                continue
                            }
                        } else {
                            continue
                        }
                    }
                    if (gridData[y][x] == 1) {
                        return true
                    }
                }
            }
            return false
    }

    /**
     * Scales the stroke's bounding box onto 12x12 cells, marks each cell a point falls in, then
     * counts the marked cells per region into gridScore.
     */
    fun buildGrid(points: ArrayList<PointF>): GestureGrid {
        var gridData: MutableList<MutableList<Int>> = mutableListOf()
        var gridInfo: MutableList<Int> = mutableListOf()
        val GRID_COUNT = 12
        // Pre-fills all 144 cells with 0 so that every later index is valid.
        for (y in 0 until GRID_COUNT) {
            gridData.add(mutableListOf())
            for (x in 0 until GRID_COUNT) {
                gridData[y].add(0)
            }
        }
            // 最大最小値の算出
            // 0 と負の値では MIN として補足できない
            var xMax = 0F
            var yMax = 0F
            var xMin = 99999F
            var yMin = 99999F
            // With no points this loop does nothing, every cell stays 0 and every score is 0.
            points.forEach {
                if ( xMax < it.x ) {xMax = it.x}
                if ( yMax < it.y ) {yMax = it.y}
                if ( xMin > it.x ) {xMin = it.x}
                if ( yMin > it.y ) {yMin = it.y}
            }

            val xl = xMax - xMin
            val yl = yMax - yMin

            gridInfo.add(xl.toInt())
            gridInfo.add(yl.toInt())

            // GridMap 集計
            points.forEach {
                // Maps a coordinate to 0..12 within the box; with xMin 0 and xl 100, x = 50 gives
                // 6.0 (cell 6), and x = 100 gives 12.0, which the clamp below turns into 11.
                var xLate = (it.x.toDouble() - xMin) / xl * GRID_COUNT
                var yLate = (it.y.toDouble() - yMin) / yl * GRID_COUNT
                // When all points share one x or one y, the span is 0 and 0/0 gives NaN; such
                // points then fall in cell 0.
                if (xLate.isNaN()) xLate = 0.0
                if (yLate.isNaN()) yLate = 0.0
                // Only the maximum coordinate reaches exactly 12, and clamping keeps it in the
                // last cell.
                if (xLate >= GRID_COUNT) xLate = (GRID_COUNT - 1).toDouble()
                if (yLate >= GRID_COUNT) yLate = (GRID_COUNT - 1).toDouble()
                // The x-derived value is the first index, which the counting loop below calls y.
                gridData[xLate.toInt()][yLate.toInt()] = 1
            }


            // Grid の分析
            val indexes = intArrayOf(0, 1, GRID_COUNT - 2, GRID_COUNT - 1)

            // 検出結果
            var l = 0
            var lt = 0
            var lb = 0
            var r = 0
            var rt = 0
            var rb = 0
            var t = 0
            var b = 0
            var c = 0
            // One pass over all cells, where a cell can feed several counters; for example, a
            // marked cell at (0, 0) adds to l, lt, t and c.
            for (y in 0 until GRID_COUNT) {
                for (x in 0 until GRID_COUNT) {
                    if (x >= 0 && x <= 3 && gridData[y][x] == 1) {
                        l++
                        if (y >= 0 && y <= 3) lt++
                        if (y >= 8 && y <= 11) lb++
                    }
                    if (x >= 8 && x <= 11 && gridData[y][x] == 1) {
                        r++
                        if (y >= 0 && y <= 3) rt++
                        if (y >= 8 && y <= 11) rb++
                    }
                    if (y >= 0 && y <= 3) {
                        if (gridData[y][x] == 1) t++
                    }
                    if (y >= 8 && y <= 11) {
                        if (gridData[y][x] == 1) b++
                    }
                    // Ring cells have both row and column in 0, 1, 10 or 11, giving 16 cells; the
                    // four where both are 1 or 10 are left out, so c ranges from 0 to 12.
                    if (indexes.contains(x) && indexes.contains(y)) {
                        // ４辺の周囲
                        if ((y == 1 || y == 10) && (x == 1 || x == 10))  {
                            // 4角はノーカウント
                        } else {
                            if (gridData[y][x] == 1) {
                                c++
                            }
                        }
                    }
                }
            }
            // Middle counts take the two corner blocks off the band total; for example, l = 7 with
            // lt = 3 and lb = 2 leaves 2 cells in rows 4..7.
            var gridScore = intArrayOf(l,r,t,b,lt,lb,rt,rb,l - lt-lb,r -rt - rb,t - lt - rt,b - lb - rb, c)

            var result = GestureGrid()
            result.gridData = gridData
            for (i in 0..12) {
                result.gridScore.add(gridScore[i])
            }
            result.width = xl
            result.height = yl
            return result
    }

    /**
     * Returns none if any of the four bands is empty or at least 4 ring cells are marked;
     * otherwise it returns left or right when exactly one of index 10 and index 11 is occupied.
     * For example, 10 = 2 and 11 = 0 gives left.
     */
    fun classifySide(gridScore: MutableList<Int>): SideHint
    {
        for (i in gridScore.withIndex())
        {
            val index = i.index
            val value = i.value
            when (index) {
                0,1,2,3 -> {
                    if (value == 0) {return SideHint.none}
                }
                12 -> {
                    if (value >= 4) { return SideHint.none }
                }
            }
        }
        if (gridScore[10] >= 1 && gridScore[11] == 0 ) return SideHint.left
        if (gridScore[10] == 0 && gridScore[11] >= 1) return SideHint.right
        return SideHint.none
    }

    /**
     * A stroke counts as complete when the inner block is empty and each of the eight regions at
     * indexes 4..11 holds at least two cells, so it runs along all four sides.
     */
    fun isComplete(trajectory: PointBounds): Boolean
    {
        var grid = buildGrid(trajectory.points)

        if (this.hasStrayCell(grid.gridData)) return false

        val gridScores = grid.gridScore

        // 4..11 の区画がすべて2以上なら完了
        var completed = true
        // The first region with fewer than 2 cells stops the loop and makes the result false.
        for (i in 4..11)
        {
            if (gridScores[i] < 2)
            {
                completed = false; break
            }
        }

        if (completed)
        {
            var cost = gridScores[12]
            return true
        }
        return false
    }

    /**
     * Tests shapes in a fixed order and returns the first match: a zigzag from the raw points,
     * then the four corner brackets, then Rectangle, ClosedCurve or Bracket from the grid scores,
     * and None otherwise. isGroup lowers the number of reversals needed from 9 to 4.
     */
    fun classify(trajectory: PointBounds, screenSize: SizeF, isGroup: Boolean): GestureType
    {
        val points = trajectory.points

        var grid = buildGrid(points)

        // Check ZigZag
        var isZigZag = false
        val counterThreshold = if (isGroup) 4 else 9
        // Strokes of 10 or fewer points are never zigzags.
        if (points.count() > 10) {
            points.firstOrNull()?.let { first ->
                val rect = RectF(0f, 0f, 5f, 5f)
                // 折り返し点とその元のインデックス
                val turns = arrayListOf(first)
                val turnIndexes = arrayListOf(0)
                // Holds the previous sample, so a turn is recorded one step back from the point
                // where the distance first drops.
                var prev = PointF()
                var maxLength = 0F
                for (i in 0 until points.count()) {
                    val point = points[i]
                    val lastTurn = turns.last()
                    // Distance from the last turn; while it grows the stroke moves away, and the
                    // first decrease marks the previous sample as a turn.
                    val length = PointF(point.x - lastTurn.x, point.y - lastTurn.y).length()
                    if (length > maxLength) {
                        maxLength = length
                    } else if (length < maxLength) {
                        // 遠ざかりから近づきに変わった点を折り返しとする
                        val pointRect = rectCenteredAt(point, rect)
                        val lastTurnRect = rectCenteredAt(lastTurn, rect)
                        // The turn is kept only when the current point differs from the last turn
                        // by at least 5 in x or y, so the two 5x5 boxes do not overlap; smaller
                        // wobbles are ignored.
                        if (!pointRect.intersects(lastTurnRect.left, lastTurnRect.top, lastTurnRect.right, lastTurnRect.bottom)) {
                            turns.add(prev)
                            turnIndexes.add(i - 1)
                        }
                        // Reset in both cases, so growth is measured afresh from the next sample.
                        maxLength = 0F
                    }
                    // The final sample becomes a closing turn under the same 5x5 rule, so the last
                    // leg is counted.
                    if (i == points.count() - 1) {
                        val endTurn = turns.last()
                        val pointRect = rectCenteredAt(point, rect)
                        val endTurnRect = rectCenteredAt(endTurn, rect)
                        if (!pointRect.intersects(endTurnRect.left, endTurnRect.top, endTurnRect.right, endTurnRect.bottom)) {
                            turns.add(point)
                            turnIndexes.add(i)
                        }
                    }
                    prev = point
                }

                // ほぼ逆向きに折り返している点を数える
                var base = turns.first()
                val distances = arrayListOf<Float>()
                var turnCount = 0
                // For each triple of consecutive turns, a dot product of the unit directions below
                // -0.8 means the direction turns by more than about 143 degrees.
                for (i in 0 until turns.count()) {
                    if (i + 2 < turns.count()) {
                        val v1 = PointF(turns[i + 1].x - turns[i].x, turns[i + 1].y - turns[i].y)
                        val v2 = PointF(turns[i + 2].x - turns[i + 1].x, turns[i + 2].y - turns[i + 1].y)
                        if (GeometryUtils.dot(GeometryUtils.normalized(v1), GeometryUtils.normalized(v2)) < -0.8) {
                            turnCount++
                            val corner = turns[i + 1]
                            // Distance from the previous counted reversal (first the starting
                            // turn) to this one.
                            distances.add(PointF(corner.x - base.x, corner.y - base.y).length())
                            base = corner
                        }
                    }
                }
                if (turnCount >= counterThreshold) {
                    var longCount = 0
                    for (distance in distances) {
                        // Only reversals more than 5 units apart count, so both the reversal count
                        // and the long-leg count must reach the threshold.
                        if (distance > 5F) longCount++
                    }
                    // At least two turn indexes make count at least 1 before the division below.
                    if (longCount >= counterThreshold && turnIndexes.count() >= 2) {
                        var count = 0F
                        var sum = 0F
                        for (i in 0 until turnIndexes.count()) {
                            if (i + 1 >= turnIndexes.count()) break
                            val start = turnIndexes[i]
                            val end = turnIndexes[i + 1]
                            // The sample halfway by index between two turns is compared with both
                            // ends; on a straight leg the unit vectors to the start and the end
                            // point opposite ways, and their dot product is near -1.
                            val mid = (start + end) / 2
                            val startPoint = points[start]
                            val midPoint = points[mid]
                            val endPoint = points[end]
                            val toStart = PointF(startPoint.x - midPoint.x, startPoint.y - midPoint.y)
                            val toEnd = PointF(endPoint.x - midPoint.x, endPoint.y - midPoint.y)
                            sum += GeometryUtils.dot(GeometryUtils.normalized(toStart), GeometryUtils.normalized(toEnd))
                            count += 1
                        }
                        // The mean over all legs must be below -0.9, so the legs between turns
                        // must be nearly straight.
                        if ((sum / count) < -0.9F) {
                            isZigZag = true
                        }
                    }
                }
            }
        }
        val type = if(isZigZag) GestureType.ZigZag else GestureType.None
        if (type != GestureType.None) {
            return type
        }
        // ----------------------
        // コーナーのかっこ　＜ など

        val gridScore = grid.gridScore
        val width = grid.width
        val height = grid.height

        val screenWidth = screenSize.width
        val screenHeight = screenSize.height
        var isLeftUpperCornerBracket = false
        // do-while(false) runs once; break and break@check leave early, so the flag is set only
        // when every index passes.
        check@ do
        {
            if (width > screenWidth / 2) break
            var i = 0
            for (s in gridScore)
            {
                val index = i
                i++
                val value = s
                when (index) {
                    // Needs more than 6 cells at indexes 0 and 2, lt of at least 2, at least 4
                    // ring cells, indexes 1, 3, 5, 6, 8 and 10 non-empty, and 7, 9 and 11 empty.
                    0,2 -> if (value <= 6) break@check
                    1, 3,5,6,8,10 -> if (value == 0) break@check
                    4 -> if (value < 2) break@check
                    12 -> if (value < 4) break@check
                    7,9,11 -> {if (value != 0) break@check }
                }
            }
            isLeftUpperCornerBracket = true
        } while (false)
        if (isLeftUpperCornerBracket)
        {
            return GestureType.LeftUpperCornerBracket
        }

        var isRightLowerCornerBracket = false
        check@ do
        {
            // This check and the next two bound the height by half the screen height.
            if (height > screenHeight / 2) break
            var i = 0
            for (s in gridScore)
            {
                val index = i
                i++
                val value = s
                when (index) {
                    // Needs indexes 1 and 3 above 6, rb (7) of at least 2, indexes 4, 8 and 10
                    // empty, and at least 4 ring cells.
                    0,2,5,6,9,11-> if (value == 0) break@check
                    1,3 -> if (value <= 6) break@check
                    4, 8, 10 -> if (value != 0) break@check
                    12 -> if (value < 4) break@check
                    7 -> if (value < 2) break@check
                }
            }
            isRightLowerCornerBracket = true
        }
        while (false)
        if (isRightLowerCornerBracket)
        {
            return GestureType.RightLowerCornerBracket
        }
        var isLeftLowerCornerBracket = false
        check@ do
        {
            if (height > screenHeight / 2) break
            var i = 0
            for (s in gridScore)
            {
                val index = i
                i++
                val value = s
                when  (index ) {
                    // Needs indexes 1 and 2 above 6, rt (6) of at least 2, indexes 5, 8 and 11
                    // empty, and at least 4 ring cells.
                    0,3,4,7,10 -> if (value == 0) break@check
                    1,2 -> if (value <= 6) break@check
                    5,8,11 -> if (value != 0) break@check
                    6 -> if (value < 2) break@check
                    12 -> if (value < 4) break@check
                }
            }
            isLeftLowerCornerBracket = true
        }
        while (false)
        if (isLeftLowerCornerBracket)
        {
            return GestureType.LeftLowerCornerBracket
        }
        var isRightUpperCornerBracket = false
        check@ do
        {
            if (height > screenHeight / 2) break
            var i = 0
            for (s in gridScore)
            {
                val index = i
                i++
                val value = s
                when (index) {
                    // Needs indexes 0 and 3 above 6, lb (5) of at least 2, indexes 6, 9 and 10
                    // empty, and at least 4 ring cells.
                    0,3 -> if (value <= 6) break@check
                    1,2,4,7,8,11 -> if (value == 0) break@check
                    5 -> if (value < 2) break@check
                    6,9,10 -> if (value != 0) break@check
                    12 -> if (value < 4) break@check
                }
            }
            isRightUpperCornerBracket = true
        }
        while (false)
        if (isRightUpperCornerBracket)
        {
            return GestureType.RightUpperCornerBracket
        }

        // ----------------------
        // 3 side cornered && 4rectangle
        var result = GestureType.None

        // return@innerCall leaves this block and keeps result as set so far.
        run innerCall@ {
            // Any side hint other than none makes the stroke a Bracket.
            when (classifySide(gridScore)) {
                SideHint.none -> {
                    var bracket = false
                    var min = false
                    // min becomes true when any region 4..11 holds fewer than 2 cells.
                    for (i in 4 until 12) {
                        when (i) {
                            4, 5, 6, 7, 8, 9,10,11 -> {
                                if (gridScore[i] < 2) {min = true}
                            }
                        }
                        if (min) {break}
                    }
                    // On this path, bracket is set only when no region is empty, some region holds
                    // more than one cell, and at least 8 ring cells are marked.
                    if (min || gridScore[12] < 8){
                        var zero = false
                        for (i in 4 until 12) {
                            when (i) {
                                4, 5, 6, 7, 8, 9,10,11 -> {
                                    if (gridScore[i] == 0) {zero = true}
                                }
                            }
                            if (zero) {break}
                        }
                        if (zero == false) {
                            var lines = mutableListOf<Int>()
                            //Mark:- For Each with index
                            gridScore.forEachIndexed { index, intValue ->
                                when (index) {
                                    in 4..11 -> lines.add(intValue)
                                }
                            }
                            val hasDoubleLine = lines.filter{it > 1}
                            if (hasDoubleLine.count() >= 1 && gridScore[12] >= 8 ) {
                                bracket = true
                            }
                        }

                    }
                    else {
                        // All regions hold 2 or more cells and at least 8 ring cells are marked.
                        bracket = true
                    }
                    if (bracket) {
                        // isComplete rebuilds the grid from the same points and also needs the
                        // inner block empty.
                        if (this.isComplete(trajectory)) {
                            result = GestureType.Rectangle
                            return@innerCall
                        }
                    }

                    // A region under 2 cells together with an empty region ends with None.
                    var hasWeak = false
                    var hasZero = false
                    for (i in 4 until 12) {
                        when (i) {
                            4, 5, 6, 7, 8, 9,10,11 -> {
                                if (gridScore[i] < 2) { hasWeak = true }
                            }
                        }
                        if (hasWeak) {break}
                    }
                    if (hasWeak) {
                        for (i in 4 until 12) {
                            when (i) {
                                4, 5, 6, 7, 8, 9,10,11 -> {
                                    if (gridScore[i] == 0) { hasZero = true }
                                }
                            }
                            if (hasZero) {break}
                        }
                        if (hasZero) {return@innerCall}
                    }

                    var lines = mutableListOf<Int>()
                    //Mark:- For Each with index
                    gridScore.forEachIndexed { index, intValue ->
                        when (index) {
                            in 4..11 -> lines.add(intValue)
                        }
                    }
                    val hasDoubleLine = lines.filter{it > 1}

                    var RectCost = gridScore[12]
                    // Some region above one cell plus isComplete gives ClosedCurve; otherwise
                    // result stays None.
                    if (hasDoubleLine.count() >= 1) {
                        if (this.isComplete(trajectory)) {
                            result = GestureType.ClosedCurve
                        }
                    }

                }
                else -> {

                    result = GestureType.Bracket
                }
            }
        }
        return result
    }

    /** Whether a stroke closes on itself: [isComplete] under the name the closed-curve text selection uses. */
    fun isClosed(trajectory: PointBounds): Boolean = isComplete(trajectory)
}
