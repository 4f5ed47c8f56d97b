/*
 * Builds snapped triangles from a drawn stroke's sample points and a grid of MapTile cells,
 * indexed as map[row][column]. ShapeBase supplies default members, and the nested Triangles object
 * holds the builders. Each snap method first returns null when a required corner cell is missing
 * and computes the bounding box of the sample points. It then takes one point from each cell's
 * linksOut, ranked by a comparator built around a box corner. Next it averages coordinates so two
 * vertices share a horizontal or vertical line, writing those values back into the map's own
 * PointF objects. Finally it copies the three points and nudges them toward an equilateral
 * triangle (the edge variants, using an angle test) or a right isosceles one (the corner variants,
 * using a 20% leg-ratio test).
 */
package app.grid

import android.graphics.PointF
import android.graphics.RectF
import app.control.SortOrderComparator
import app.drawing.model.FigureType
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt

open class ShapeBase()
{
    /**
     * Both getters throw NullPointerException when read on a plain ShapeBase, so any subclass
     * whose points or path are read must override them.
     */
    open val points: List<PointF> get() = throw NullPointerException()
    open val path: FigureType get() = throw NullPointerException()
    /**
     * Defaults to the ordinal of ShapeDetector.ShapeKind.NONE; subclasses can override it with
     * another kind's ordinal.
     */
    open val mode: Int = ShapeDetector.ShapeKind.NONE.ordinal

    object Triangles {
        /**
         * Takes the first linksOut point of each vertex's cell and succeeds only if exactly three
         * points result. Cells with an empty linksOut are skipped, so four vertices with points,
         * or three with one empty cell, both give null.
         */
        fun fromVertices(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertices: ArrayList<Vertex>
        ): TriangleShape? {
            val triangleList: MutableList<PointF> = ArrayList()

            // The same cell listed twice contributes the same PointF object twice, so the triangle
            // can have two identical corners.
            for (vertice in vertices) {
                val point: PointF? =
                    map[vertice.row][vertice.column].linksOut.firstOrNull()
                if (null != point) triangleList.add(point)
            }
            // Exactly three collected points are required; any other count, including zero for an
            // empty vertex list, yields null.
            if (triangleList.size != 3) {
                return null
            }
            // The map's own PointF objects go into the triangle; they are not copied here.
            return TriangleShape(triangleList[0], triangleList[1], triangleList[2])
        }

        /** The three picked corner cells as vertices; a null cell leaves the triangle incomplete. */
        fun fromVertices(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            vertex3: GridCell?
        ): TriangleShape? =
            fromVertices(points, map, ArrayList(listOfNotNull(vertex1, vertex2, vertex3).map { Vertex(it) }))

        /** The border anchors fitCorner collected, taken as the vertices. */
        fun fromAnchors(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            anchors: ArrayList<EdgeAnchor>
        ): TriangleShape? = fromVertices(points, map, ArrayList<Vertex>(anchors))

        /**
         * Uses vertex1 and vertex2 as the two ends of a horizontal top edge and lastVertex as the
         * third corner. Null vertex1 or vertex2 returns null, while a null lastVertex is not
         * checked and throws at the !! below.
         */
        fun snapTopEdge(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            lastVertex: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not
            // the most negative. With an empty points list these start values survive, so the box
            // has left greater than right.
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // On Android the y axis grows downward, so top is minY and bottom is maxY.
            val bounds = RectF(minX, minY, maxX, maxY)
            val topLeft = PointF(bounds.left, bounds.top)
            val topRight = PointF(bounds.right, bounds.top)

            //get cell neighbours
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorC(4, topLeft))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorD(4, topRight))
            // The third point is the greatest by SortOrderComparator(2), cast to
            // Comparator<PointF>; the cast is unchecked, so the comparator must actually accept
            // PointF at run time.
            val pVertex3 = map[lastVertex!!.row][lastVertex.column].linksOut.maxWithOrNull(SortOrderComparator(2) as Comparator<PointF>
            )

            //do snapping
            var tempX = 0f
            var tempY = 0f
            // The mean of the two top points is computed, e.g. (10, 20) and (50, 24) give tempX 30
            // and tempY 22. If either point is null, both temps stay 0.
            if (pVertex1 != null && pVertex2 != null) tempX = (pVertex1.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY = (pVertex1.y + pVertex2.y) / 2
            // These writes change the PointF objects stored in map, so later calls on the same map
            // see the moved points. After this step both points lie on y = 22 in the example.
            pVertex1?.y = tempY
            pVertex2?.y = tempY
            // Only when lastVertex sits in column 5 is the third point centered on the base's
            // midpoint x, which is what the equality test further down checks for.
            if (lastVertex.column == 5 && pVertex3 != null) pVertex3.x = tempX

            //complete triangles & snap 3rd point to vertical or horizontal line
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // midX keeps the midpoint because tempX is reused below as scratch.
                val midX = tempX
                // The three points are copied so the height adjustment below changes only the
                // returned triangle, not the map.
                tempX = pVertex1.x
                tempY = pVertex1.y
                val pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                val pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                val pNewVertex3 = PointF(tempX, tempY)

                // Third vertex snapping here.
                val dx = pNewVertex2.x - pNewVertex1.x
                // Each angle is the absolute slope angle of a side from a base end to the third
                // vertex. A zero x difference gives an infinite ratio and 90 degrees, and 0/0
                // gives NaN, which fails every later comparison.
                val angle1 =
                    Math.abs(atan((pNewVertex3.y - pNewVertex1.y) / (pNewVertex3.x - pNewVertex1.x).toDouble()))
                val angle2 =
                    Math.abs(atan((pNewVertex3.y - pNewVertex2.y) / (pNewVertex3.x - pNewVertex2.x).toDouble()))

                // Both angle1 and angle2 are in radians, convert them to degrees.
                val a1 = angle1 / PI * 180.0
                val a2 = angle2 / PI * 180.0
                // This exact float comparison holds only when the third x was set to midX above.
                if (pNewVertex3.x == midX) {
                    // Both base angles must lie strictly between 55 and 65 degrees, i.e. near the
                    // 60 degrees of an equilateral triangle.
                    if (a1 > 55 && a1 < 65 && a2 > 55 && a2 < 65) {
                        // Because x3 - x1 equals dx / 2 here, sy = sqrt(dx² - (dx/2)²) = dx·√3/2,
                        // the equilateral height. For dx 40 this is sqrt(1600 - 400) ≈ 34.64.
                        val sy = Math.sqrt(
                            dx.toDouble().pow(2.0) - (pNewVertex3.x - pNewVertex1.x).toDouble().pow(2.0)
                        ).toFloat()
                        // Since both base points share a y, adding sy puts the apex below the top
                        // edge in screen coordinates; with y 22 and dx 40 the apex y becomes about
                        // 56.64.
                        pNewVertex3.y = pNewVertex2.y + sy
                    }
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            // Reached when any of the three cells had no linksOut point. Any base point that did
            // exist may already have been moved in the map.
            return null
        }

        /**
         * This has the same flow as snapTopEdge, but the base is a horizontal bottom edge and the
         * apex is placed above it. Null vertex1 or vertex2 returns null; lastVertex is forced
         * non-null with !!.
         */
        fun  snapLeftEdge(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            lastVertex: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            val bounds = RectF(minX, minY, maxX, maxY)

            // The reference points for snapping.
            val bottomLeft = PointF(bounds.left, bounds.bottom)
            // Both reference points lie on the box's bottom side; they seed the comparators for
            // the two base cells.
            val bottomRight = PointF(bounds.right, bounds.bottom)
            var tempX: Float
            var tempY: Float

            //get cell neighbours
            val pVertex1 = map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorD(0, bottomLeft))
            // Unlike the first vertex, the second base point is the maximum under its comparator.
            val pVertex2 = map[vertex2.row][vertex2.column].linksOut.maxWithOrNull(PointDistanceComparatorA(1, bottomRight))
            // The third point is the minimum under SortOrderComparator(1), which is cast to
            // Comparator<PointF>.
            val pVertex3 = map[lastVertex!!.row][lastVertex.column].linksOut.minWithOrNull(SortOrderComparator(1) as Comparator<PointF>
            )

            //do snapping
            tempX = 0f
            tempY = 0f
            // The base ends are averaged as in snapTopEdge; a missing end leaves both temps at 0.
            if (pVertex1 != null && pVertex2 != null) tempX = (pVertex1.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY = (pVertex1.y + pVertex2.y) / 2
            // The map's base points are moved in place onto one horizontal line.
            pVertex1?.y = tempY
            pVertex2?.y = tempY
            // Column 5 of lastVertex again triggers centering of the third point on the base
            // midpoint.
            if (lastVertex.column == 5 && pVertex3 != null) pVertex3.x = tempX

            //complete triangles & snap 3rd point to vertical or horizontal line
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // The midpoint x is saved before tempX and tempY are reused to copy the points.
                val midX = tempX
                tempX = pVertex1.x
                tempY = pVertex1.y
                val pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                val pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                val pNewVertex3 = PointF(tempX, tempY)

                // Third vertex snapping here.
                val dx = pNewVertex2.x - pNewVertex1.x
                // Angle handling matches snapTopEdge: a vertical side gives 90 degrees and 0/0
                // gives NaN.
                val angle1 =
                    Math.abs(atan((pNewVertex3.y - pNewVertex1.y) / (pNewVertex3.x - pNewVertex1.x).toDouble()))
                val angle2 =
                    Math.abs(atan((pNewVertex3.y - pNewVertex2.y) / (pNewVertex3.x - pNewVertex2.x).toDouble()))

                // Both angle1 and angle2 are in radians, convert them to degrees.
                val a1 = angle1 / PI * 180.0
                val a2 = angle2 / PI * 180.0
                // The correction runs only if the apex was centered and both base angles are
                // within 55–65 degrees.
                if (pNewVertex3.x == midX) {
                    if (a1 > 55 && a1 < 65 && a2 > 55 && a2 < 65) {
                        // sy is again dx·√3/2, since the apex is centered over the base.
                        val sy = Math.sqrt(
                            dx.toDouble().pow(2.0) - (pNewVertex3.x - pNewVertex1.x).toDouble().pow(2.0)
                        ).toFloat()
                        // Subtracting sy moves the apex upward from the bottom edge; a base at y
                        // 100 with dx 40 gives an apex y of about 65.36.
                        pNewVertex3.y = pNewVertex1.y - sy
                    }
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            return null
        }

        /**
         * This is the vertical counterpart of the edge snaps. vertex1 and vertex2 form a vertical
         * left side, and the third vertex is pushed to the right to form an equilateral triangle.
         * lastVertex is forced non-null with !!.
         */
        fun snapLeftSide(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            lastVertex: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // The box's topLeft and bottomLeft seed the comparators for the upper and lower ends
            // of the left side.
            val bounds = RectF(minX, minY, maxX, maxY)
            val topLeft = PointF(bounds.left, bounds.top)
            val bottomLeft = PointF(bounds.left, bounds.bottom)

            //get cell neighbours
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorD(3, topLeft))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorA(4, bottomLeft))
            // The third point is the maximum under SortOrderComparator(2), cast to
            // Comparator<PointF>.
            val pVertex3 = map[lastVertex!!.row][lastVertex.column].linksOut.maxWithOrNull(SortOrderComparator(2) as Comparator<PointF>
            )

            //do snapping
            var tempX = 0f
            var tempY = 0f
            // The mean position of the side ends is computed, e.g. (12, 10) and (8, 50) give tempX
            // 10 and tempY 30.
            if (pVertex1 != null && pVertex2 != null) tempX = (pVertex1.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY = (pVertex1.y + pVertex2.y) / 2
            // Setting both x values to the mean makes the side vertical; the writes land on the
            // map's PointF objects.
            pVertex1?.x = tempX
            pVertex2?.x = tempX
            // Here the row, not the column, equals 5 to trigger the change, and the third point is
            // moved to the side's mid-height.
            if (lastVertex.row == 5 && pVertex3 != null) pVertex3.y = tempY

            //complete triangles & snap 3rd point to vertical or horizontal line
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // Copies keep the apex correction below out of the map.
                val pNewVertex1 = PointF(pVertex1.x, pVertex1.y)
                val pNewVertex2 = PointF(pVertex2.x, pVertex2.y)
                val pNewVertex3 = PointF(pVertex3.x, pVertex3.y)

                // Third vertex snapping here.
                val dy = pNewVertex2.y - pNewVertex1.y
                // For an equilateral triangle with a vertical side, the two sides from the apex
                // sit at 30 degrees to the horizontal, hence the 25–35 window below.
                val angle1 =
                    abs(atan((pNewVertex3.y - pNewVertex1.y) / (pNewVertex3.x - pNewVertex1.x).toDouble()))
                val angle2 =
                    abs(atan((pNewVertex3.y - pNewVertex2.y) / (pNewVertex3.x - pNewVertex2.x).toDouble()))

                // Both angle1 and angle2 are in radians, convert them to degrees.
                val a1 = angle1 / PI * 180.0
                val a2 = angle2 / PI * 180.0
                // tempY still holds the side's mid-height, because this branch did not reuse it.
                if (pNewVertex3.y == tempY) {
                    if (a1 > 25 && a1 < 35 && a2 > 25 && a2 < 35) {
                        // With y3 - y1 equal to dy / 2, sx = dy·√3/2; for the example dy 40 this
                        // is about 34.64.
                        val sx = sqrt(
                            dy.toDouble().pow(2.0) - (pNewVertex3.y - pNewVertex1.y).toDouble().pow(2.0)
                        ).toFloat()
                        // x2 equals x1 after snapping, so the apex goes sx to the right of the
                        // left side, to about x 44.64 in the example.
                        pNewVertex3.x = pNewVertex2.x + sx
                    }
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            // Null here means some cell had no linksOut point.
            return null
        }

        /**
         * This builds a right triangle whose right angle is at vertex2: vertex1–vertex2 becomes a
         * horizontal top leg and vertex2–lastVertex a vertical right leg. Unlike the edge
         * variants, a null lastVertex also returns null.
         */
        fun snapTopRight(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            lastVertex: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }
            if (null == lastVertex) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // Three box corners seed the comparators: topLeft for vertex1, topRight for the corner
            // vertex2 and bottomRight for lastVertex.
            val bounds = RectF(minX, minY, maxX, maxY)
            val topLeft = PointF(bounds.left, bounds.top)
            val topRight = PointF(bounds.right, bounds.top)
            val bottomRight = PointF(bounds.right, bounds.bottom)

            var tempX: Float
            var tempY: Float
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorD(5, topLeft))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorA(6, topRight))
            val pVertex3 =
                map[lastVertex.row][lastVertex.column].linksOut.minWithOrNull(PointDistanceComparatorB(5, bottomRight))

            // Do snapping here, snapping changes points here.
            var tempX2 = 0f
            var tempY2 = 0f
            // tempX2 aligns the right leg and tempY2 the top leg. A null partner leaves the
            // matching temp at 0, and the points that do exist are still moved to it.
            if (pVertex3 != null && pVertex2 != null) tempX2 = (pVertex3.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY2 = (pVertex1.y + pVertex2.y) / 2
            // vertex2 takes part in both averages, so it ends up on both lines and forms the
            // shared corner. These writes modify the map's PointF objects.
            pVertex3?.x = tempX2
            pVertex2?.x = tempX2
            pVertex1?.y = tempY2
            pVertex2?.y = tempY2

            // complete triangles & snap 3rd point to vertical or horizontal line
            var pNewVertex1: PointF
            var pNewVertex2: PointF
            var pNewVertex3: PointF
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // This is a main snapping point (pNewVertex3).
                tempX = pVertex1.x
                tempY = pVertex1.y
                // This new points are used to form triangle.
                pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                pNewVertex3 = PointF(tempX, tempY)
                // dy is the right leg's length and dx the top leg's length. Both are positive when
                // lastVertex lies below vertex2 and vertex1 lies left of it.
                val dy = pNewVertex3.y - pNewVertex2.y
                val dx = pNewVertex2.x - pNewVertex1.x
                // With positive legs, the first test accepts dx/dy between 0.8 and 1.2 and
                // stretches the vertical leg to dx. For example, dx 40 and dy 36 give y3 = y2 +
                // 40.
                if (dx > 0.8 * dy && dx < 1.2 * dy) {
                    pNewVertex3.y = pNewVertex2.y + dx
                } else if (dy > 0.8 * dx && dy < 1.2 * dx) {
                    pNewVertex2.x = pNewVertex1.x + dy
                    pNewVertex3.x = pNewVertex2.x
                }
                // Outside both windows the aligned right triangle is returned without equalizing
                // the legs.
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            return null
        }

        /**
         * This builds a right triangle with the right angle at vertex1: vertex1–vertex2 is a
         * horizontal top leg and vertex1–vertex3 a vertical left leg. All three cells must be
         * non-null.
         */
        fun snapBottomEdge (
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            vertex3: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }
            if (null == vertex3) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // topLeft seeds the corner vertex1, topRight seeds vertex2 and bottomLeft seeds
            // vertex3.
            val bounds = RectF(minX, minY, maxX, maxY)
            val topLeft = PointF(bounds.left, bounds.top)
            val topRight = PointF(bounds.right, bounds.top)
            val bottomLeft = PointF(bounds.left, bounds.bottom)
            var tempX: Float
            var tempY: Float
            var tempX2 = 0f
            var tempY2 = 0f
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorA(0, topLeft))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorB(0, topRight))
            val pVertex3 =
                map[vertex3.row][vertex3.column].linksOut.minWithOrNull(PointDistanceComparatorC(0, bottomLeft))

            // Do snapping here, snapping changes points here.
            if (pVertex3 != null && pVertex1 != null) tempX2 = (pVertex3.x + pVertex1.x) / 2
            // tempX2 averages vertex3 and vertex1 to make the left leg vertical, and tempY2
            // averages vertex1 and vertex2 to make the top leg horizontal. These values are
            // written into the map's points just below.
            if (pVertex1 != null && pVertex2 != null) tempY2 = (pVertex1.y + pVertex2.y) / 2
            pVertex3?.x = tempX2
            pVertex1?.x = tempX2
            pVertex1?.y = tempY2
            pVertex2?.y = tempY2

            // complete triangles & snap 3rd point to vertical or horizontal line
            var pNewVertex1: PointF
            var pNewVertex2: PointF
            var pNewVertex3: PointF
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // This is a main snapping point (pNewVertex3).
                tempX = pVertex1.x
                tempY = pVertex1.y
                // This new points are used to form triangle.
                pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                pNewVertex3 = PointF(tempX, tempY)
                // dx is the top leg's length and dy the downward left leg's length; both are
                // positive for the expected layout.
                val dx = pNewVertex2.x - pNewVertex1.x
                val dy = pNewVertex3.y - pNewVertex1.y
                // This is the same 0.8–1.2 leg-ratio test as snapTopRight, with Float factors. For
                // example, dx 30 and dy 33 stretch the left leg so that y3 = y1 + 30.
                if (dx > 0.8f * dy && dx < 1.2f * dy) {
                    pNewVertex3.y = pNewVertex1.y + dx
                } else if (dy > 0.8f * dx && dy < 1.2f * dx) {
                    // When dx/dy lies in [1.2, 1.25), the left leg moves sideways: x1 becomes x2 -
                    // dy and vertex3 follows, so both legs equal dy.
                    pNewVertex1.x = pNewVertex2.x - dy
                    pNewVertex3.x = pNewVertex1.x
                }
                // The returned triangle holds the copies, not the map's points.
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            return null
        }

        // This is changed - input reference is changing our object!
        fun snapBottomRight(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            vertex3: GridCell?
        ): TriangleShape? {
            // All three cells are required. The right angle is at vertex2, with a horizontal
            // bottom leg to vertex1 and a vertical right leg up to vertex3.
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }
            if (null == vertex3) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // bottomLeft seeds vertex1, bottomRight seeds the corner vertex2 and topRight seeds
            // vertex3.
            val bounds = RectF(minX, minY, maxX, maxY)
            val bottomLeft = PointF(bounds.left, bounds.bottom)
            val bottomRight = PointF(bounds.right, bounds.bottom)
            val topRight = PointF(bounds.right, bounds.top)
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorA(5, bottomLeft))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorB(4, bottomRight))
            val pVertex3 =
                map[vertex3.row][vertex3.column].linksOut.minWithOrNull(PointDistanceComparatorC(6, topRight))

            // Do snapping here, snapping changes points here.
            var tempX2 = 0f
            var tempY2 = 0f
            // vertex2 appears in both averages, becoming the corner: its x joins vertex3's and its
            // y joins vertex1's. The mean values are written into the map's points.
            if (pVertex3 != null && pVertex2 != null) tempX2 = (pVertex3.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY2 = (pVertex1.y + pVertex2.y) / 2
            pVertex3?.x = tempX2
            pVertex2?.x = tempX2
            pVertex1?.y = tempY2
            pVertex2?.y = tempY2

            // complete triangles & snap 3rd point to vertical or horizontal line
            var pNewVertex1: PointF
            var pNewVertex2: PointF
            var pNewVertex3: PointF
            var tempX: Float
            var tempY: Float
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // This is a main snapping point (pNewVertex3).
                tempX = pVertex1.x
                tempY = pVertex1.y
                // This new points are used to form triangle.
                pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                pNewVertex3 = PointF(tempX, tempY)
                val dx = pNewVertex2.x - pNewVertex1.x
                // dy is measured from vertex3 down to vertex2, so it is positive when vertex3 is
                // above the corner.
                val dy = pNewVertex2.y - pNewVertex3.y
                // In the near-equal case the vertical leg is set to dx by moving vertex3 up. For
                // example, dx 40, dy 44 and y2 200 give y3 160.
                if (dx > 0.8 * dy && dx < 1.2 * dy) {
                    pNewVertex3.y = pNewVertex2.y - dx
                } else if (dy > 0.8 * dx && dy < 1.2 * dx) {
                    // For dx/dy in [1.2, 1.25), the bottom leg is shortened to dy by moving
                    // vertex2, and vertex3 is kept above it.
                    pNewVertex2.x = pNewVertex1.x + dy
                    pNewVertex3.x = pNewVertex2.x
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            return null
        }

        /**
         * The right angle is at vertex1, with a horizontal bottom leg to vertex2 and a vertical
         * left leg up to vertex3; all three cells are required.
         */
        fun snapBottomLeft(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            vertex3: GridCell?
        ): TriangleShape? {
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }
            if (null == vertex3) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // bottomLeft seeds the corner vertex1, bottomRight seeds vertex2 and topLeft seeds
            // vertex3.
            val bounds = RectF(minX, minY, maxX, maxY)
            val bottomLeft = PointF(bounds.left, bounds.bottom)
            val bottomRight = PointF(bounds.right, bounds.bottom)
            val topLeft = PointF(bounds.left, bounds.top)
            var tempX: Float
            var tempY: Float
            var tempX2 = 0f
            var tempY2 = 0f
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorC(1, bottomLeft))
            val pVertex2  =   map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorD(1, bottomRight))
            val pVertex3 =  map[vertex3.row][vertex3.column].linksOut.minWithOrNull(PointDistanceComparatorA(2, topLeft))
            // vertex1 shares its x with vertex3 and its y with vertex2, and both averages are
            // written into the map's points.
            if (pVertex3 != null && pVertex1 != null) tempX2 = (pVertex3.x + pVertex1.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY2 = (pVertex1.y + pVertex2.y) / 2
            pVertex3?.x = tempX2
            pVertex1?.x = tempX2
            pVertex1?.y = tempY2
            pVertex2?.y = tempY2

            // complete triangles & snap 3rd point to vertical or horizontal line
            var pNewVertex1: PointF
            var pNewVertex2: PointF
            var pNewVertex3: PointF
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // This is a main snapping point (pNewVertex3).
                tempX = pVertex1.x
                tempY = pVertex1.y
                // This new points are used to form triangle.
                pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                pNewVertex3 = PointF(tempX, tempY)
                val dx = pNewVertex2.x - pNewVertex1.x
                // dy runs from vertex3 down to vertex1, so it is positive when vertex3 is above
                // the corner.
                val dy = pNewVertex1.y - pNewVertex3.y
                // In this variant the top point stays fixed and the bottom leg moves. For example,
                // dx 40, dy 36 and y3 100 set y1 and y2 to 140.
                if (dx > 0.8 * dy && dx < 1.2 * dy) {
                    pNewVertex1.y = pNewVertex3.y + dx
                    pNewVertex2.y = pNewVertex1.y
                } else if (dy > 0.8 * dx && dy < 1.2 * dx) {
                    // For dx/dy in [1.2, 1.25), only vertex2 moves, to x1 + dy, making both legs
                    // dy.
                    pNewVertex2.x = pNewVertex1.x + dy
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            return null
        }

            // This is changed - input reference is changing our object!
        fun snapRightEdge(
            points: ArrayList<PointF>,
            map: List<List<MapTile>>,
            vertex1: GridCell?,
            vertex2: GridCell?,
            lastVertex: GridCell?
        ): TriangleShape? {
            // This mirrors snapLeftSide: vertex1 and vertex2 form a vertical right side, and the
            // third vertex is pushed to the left. Null vertex1 or vertex2 returns null, while
            // lastVertex is forced non-null.
            if (null == vertex1) {
                return null
            }
            if (null == vertex2) {
                return null
            }

            // Take the bounding box around all points.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (point1 in points) {
                if (minX > point1.x) {
                    minX = point1.x
                }
                if (maxX < point1.x) {
                    maxX = point1.x
                }
                if (minY > point1.y) {
                    minY = point1.y
                }
                if (maxY < point1.y) {
                    maxY = point1.y
                }
            }
            // topRight seeds the upper end of the side and bottomRight the lower end.
            val bounds = RectF(minX, minY, maxX, maxY)
            val topRight = PointF(bounds.right, bounds.top)
            val bottomRight = PointF(bounds.right, bounds.bottom)
            val pVertex1 =
                map[vertex1.row][vertex1.column].linksOut.minWithOrNull(PointDistanceComparatorB(3, topRight))
            val pVertex2 =
                map[vertex2.row][vertex2.column].linksOut.minWithOrNull(PointDistanceComparatorC(5, bottomRight))
            // The third point is the minimum under SortOrderComparator(1), cast to
            // Comparator<PointF>; the !! throws if lastVertex is null.
            val pVertex3 =
            map[lastVertex!!.row][lastVertex.column].linksOut.minWithOrNull(SortOrderComparator(1) as Comparator<PointF>)

            // Do snapping here, snapping changes points here.
            var tempX: Float
            var tempY: Float
            tempX = 0f
            tempY = 0f
            // The mean of the side ends is computed; a missing end leaves both temps at 0.
            if (pVertex1 != null && pVertex2 != null) tempX = (pVertex1.x + pVertex2.x) / 2
            if (pVertex1 != null && pVertex2 != null) tempY = (pVertex1.y + pVertex2.y) / 2
            // The map's side points get the mean x, so the side becomes vertical.
            pVertex1?.x = tempX
            pVertex2?.x = tempX
            // A lastVertex in row 5 moves the third point to the side's mid-height, which the
            // equality test below relies on.
            if (lastVertex.row == 5 && pVertex3 != null) pVertex3.y = tempY

            // complete triangles & snap 3rd point to vertical or horizontal line
            val pNewVertex1: PointF
            val pNewVertex2: PointF
            val pNewVertex3: PointF
            if (pVertex1 != null && pVertex2 != null && pVertex3 != null) {
                // midY keeps the mid-height before tempY is reused to copy the points.
                val midY = tempY
                // This is a main snapping point (pNewVertex3).
                tempX = pVertex1.x
                tempY = pVertex1.y
                // This new points are used to form triangle.
                pNewVertex1 = PointF(tempX, tempY)
                tempX = pVertex2.x
                tempY = pVertex2.y
                pNewVertex2 = PointF(tempX, tempY)
                tempX = pVertex3.x
                tempY = pVertex3.y
                pNewVertex3 = PointF(tempX, tempY)

                // Third vertex snapping here.
                val dy = pNewVertex2.y - pNewVertex1.y
                var sx: Float
                // Each angle is the absolute slope angle of a side from an end of the vertical
                // side to the third point. A zero x difference gives 90 degrees, and 0/0 gives
                // NaN.
                val angle1 =
                    abs(atan((pNewVertex3.y - pNewVertex1.y) / (pNewVertex3.x - pNewVertex1.x).toDouble()))
                val angle2 =
                    abs(atan((pNewVertex3.y - pNewVertex2.y) / (pNewVertex3.x - pNewVertex2.x).toDouble()))

                // Both angle1 and angle2 are in radians, convert them to degrees.
                val a1 = angle1 / PI * 180.0
                val a2 = angle2 / PI * 180.0
                // Both angles must lie strictly between 25 and 35 degrees, around the 30 degrees
                // expected for an equilateral triangle with a vertical side.
                if (pNewVertex3.y == midY) {
                    if (a1 > 25 && a1 < 35 && a2 > 25 && a2 < 35) {
                        // sx = dy·√3/2 because y3 - y1 equals dy / 2; a side of 40 gives about
                        // 34.64.
                        sx = sqrt(
                            dy.toDouble().pow(2.0) - (pNewVertex3.y - pNewVertex1.y).toDouble().pow(2.0)
                        ).toFloat()
                        // x2 equals x1 after snapping, so subtracting sx places the apex left of
                        // the right side.
                        pNewVertex3.x = pNewVertex2.x - sx
                    }
                }
                return TriangleShape(pNewVertex1, pNewVertex2, pNewVertex3)
            }
            // Null means a cell had no linksOut point; base points that existed may already have
            // been moved in the map.
            return null
        }
    }
}
