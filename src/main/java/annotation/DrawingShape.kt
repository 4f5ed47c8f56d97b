/*
 * Stores a drawn shape (line, arrow, curve, rectangle, ellipse, triangle, regular or free-form
 * polygon, polyline) as stroke points, optional curve control points, a rotation in radians and
 * colours, and turns them into Android paths and regions for hit testing and splitting. hitTest
 * fills two lazy caches, cachedBounds and hitRegions, the second through buildRegions, and methods
 * such as setPoints, replacePoints, setPoint and onDrag call clearCache so the next test rebuilds
 * them. For erasing with a gap, buildRegions asks computeSegments to cut a straight line into
 * per-segment nodes, hitTest marks each node it touches as clipped, and splitShapes then rebuilds
 * the untouched runs as new shapes through buildShape. The remaining methods copy, rescale, rotate
 * and edit the points while keeping points and control points in step.
 */
package annotation

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.util.Log
import android.util.SizeF
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.BezierUtils
import geometry.CubicBezier
import geometry.GeometryUtils
import geometry.PathRegionNode
import geometry.PathRegionSegment
import geometry.PointType
import geometry.SplitBezierMakerPoint
import geometry.SplitBezierMakerPointInfo as SplitPointInfo
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.LineStyle
import app.drawing.model.ShapeType
import geometry.PathBuilder
import app.drawing2.PointData
import app.drawing2.StrokePoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class DrawingShape : TypedAnnotation {
    /**
     * Side count derived from the type by updateSides; the polygon path builders fall back to
     * defaultSideCount when it is null.
     */
    @Expose
    @SerializedName("sides")
    var sides: Int? = null

    /**
     * Padded, rotation-aware bounds of the scaled points, computed on the first hitTest and used
     * there to reject far-away rectangles before any region work; Gson skips it in both directions
     * and clearCache resets it.
     */
    @Expose(deserialize = false, serialize = false)
    var cachedBounds: RectF? = null
    /**
     * Nodes built by buildRegions: one node for closed shapes, curves and polylines, one node per
     * segment for lines erased with a gap, or one node per chunk of points otherwise. splitShapes
     * reads the clipped flags that hitTest sets on these nodes, so both must run against the same
     * list.
     */
    @Expose(deserialize = false, serialize = false)
    var hitRegions: ArrayList<PathRegionNode>? = null
    /**
     * Returned by isResizeLocked; copy does not carry it over.
     */
    var locked = false

    @Expose
    @SerializedName("shapeType")
    @set:JvmName("shapeTypeValue")
    var shapeType: Int = ShapeType.shape.value

    /** The setter form the pen view calls. */
    fun setShapeType(value: Int) {
        shapeType = value
    }

    /**
     * A LineStyle value, carried into copies and split pieces unchanged.
     */
    @Expose
    @SerializedName("dashtype")
    var dashType: Int = LineStyle.LINE.value

    /**
     * Opaque black: alpha 1 with red, green and blue at 0.
     */
    @Expose
    @SerializedName("strokeColor")
    var strokeColor = Color.argb(1.0f, 0.0f, 0.0f, 0.0f)

    /**
     * The private setter means only this class assigns it, in the Shape constructor and in
     * buildShape; copy gives the copy its own PointData.
     */
    @Expose
    @SerializedName("scale")
    var scale: PointData = PointData(1.0f, 1.0f)
        private set

    /**
     * Defining points, each with its stroke width; the box-based types, lines and arrows use only
     * the first and last point as opposite corners or ends.
     */
    @Expose
    @SerializedName("points")
    var points: MutableList<StrokePoint> = ArrayList()

    /**
     * Control points of a curve; curvePoints places them between the first and last point. Outside
     * code replaces them through setControlPointList or replaceControlPoints, since the setter is
     * private.
     */
    @Expose
    @SerializedName("controlPoints")
    var controlPoints: MutableList<PointF> = ArrayList()
        private set
    /**
     * Side count used for polygons when sides is null, both by updateSides and by the two polygon
     * path builders.
     */
    val defaultSideCount = 5
    /**
     * Chunk size for the generic branch of buildRegions: a chunk is turned into its own node once
     * more than this many points have been appended to it.
     */
    @Expose(deserialize = false, serialize = false)
    val maxSegmentPoints = 10
    var pathPoints: MutableList<StrokePoint> = ArrayList()

    /**
     * Zero means unfilled: the closed-shape hit regions then keep only a stroke-wide ring instead
     * of the whole interior.
     */
    @Expose
    @SerializedName("fillColor")
    var fillColor = 0

    /**
     * Rotation in radians; the path code converts it with radians / π × 180 before calling
     * Matrix.setRotate, which takes degrees.
     */
    @Expose
    @SerializedName("rotate")
    var rotation = 0.0
        private set
    /**
     * Base angle for addRotation, which sets rotation to this value plus a delta; null counts as
     * 0.
     */
    var rotationOffset: Double? = null

    /**
     * Leaves every field at its default; copy and buildShape use it and fill in the fields
     * afterwards.
     */
    constructor(type: AnnotationType) : super(type)
    constructor(
        type: AnnotationType,
        shape: ShapeType,
        strokeColor: Int,
        fillColor: Int,
        rotation: Double
    ) : super(type) {
        shapeType = shape.value
        this.strokeColor = strokeColor
        this.fillColor = fillColor
        this.rotation = rotation
        // sides is still null here, so a polygon gets defaultSideCount, and a free-form polygon
        // gets 0 because points is still empty.
        updateSides(sides)
    }

    constructor(
        type: AnnotationType,
        shape: ShapeType,
        strokeColor: Int,
        fillColor: Int,
        sides: Int,
        rotation: Double,
    ) : super(type) {
        shapeType = shape.value
        this.strokeColor = strokeColor
        this.fillColor = fillColor
        this.rotation = rotation
        // The given count only matters for polygon; every other type takes its count from the type
        // or from the point count, which is still 0 here.
        updateSides(sides)
    }

    /**
     * Rhombus, triangle and polygon figures all become free-form polygons, and any figure not
     * listed becomes a polyline.
     */
    constructor(drawing: Shape) : super(AnnotationType.fromValue(drawing.type)) {
        shapeType = when (drawing.figure) {
            FigureType.line.value -> {
                ShapeType.line
            }
            FigureType.rectangle.value -> {
                ShapeType.rectangle
            }
            FigureType.ellipse.value -> {
                ShapeType.ellipse
            }
            FigureType.rhombus.value, FigureType.triangle.value, FigureType.polygon.value -> {
                ShapeType.freeformpolygon
            }
            else -> {
                ShapeType.polyline
            }
        }.value

        // fillColor is forced to 0 and type reset to shape, whatever drawing.type gave the
        // superclass.
        scale = drawing.scale
        dashType = drawing.dashType
        this.strokeColor = drawing.strokeColor
        fillColor = 0
        type = AnnotationType.shape.value
        var i = 0

        // A point with the same x and y as one already stored is dropped, comparing positions only
        // and ignoring width. Example: A, B, C, A stores A, B, C, and because the repeat is the
        // last point a polyline becomes a free-form polygon; a repeat anywhere else is just
        // skipped.
        for (point in drawing.points) {
            var pexist = false
            for (existing in points) {
                if (existing.x == point.x && existing.y == point.y) {
                    pexist = true
                    break
                }
            }

            if (!pexist) {
                points.add(StrokePoint(point.x, point.y, point.width))
            } else {
                // A repeated final point closes the polyline into a polygon
                if (i == drawing.points.size - 1 && shapeType == ShapeType.polyline.value) {
                    shapeType = ShapeType.freeformpolygon.value
                }
            }
            i++
        }
    }

    /**
     * Smallest x and smallest y over the points, plus the control points for curves, taken
     * separately, so the result need not be one of the points. Both start at 99999, so with no
     * points the result is (99999, 99999).
     */
    val topLeft: PointData
        get() {
            var left = 99999.0f
            var top = 99999.0f
            for (pt in points) {
                if (left > pt.x)
                    left = pt.x
                if (top > pt.y)
                    top = pt.y
            }

            if (isCurve()) {
                for (pt in controlPoints) {
                    if (left > pt.x)
                        left = pt.x
                    if (top > pt.y)
                        top = pt.y
                }

            }

            return PointData(left, top)
        }


    /**
     * Copies style and rotation from another shape and converts its coordinates: normalized true
     * divides each x, y and width by size.width, false multiplies by it. Both axes use the width,
     * so x and y change by one factor. Example: width 200 turns (50, 100, width 2) into (0.25,
     * 0.5, 0.01).
     */
    constructor(information: DrawingShape, size: SizeF, normalized: Boolean) : super(
        AnnotationType.fromValue(
            information.type
        )
    ) {
        shapeType = information.shapeType
        val pshapetype = shapeType
        dashType = information.dashType
        strokeColor = information.strokeColor
        // Polylines and line-like shapes (line, arrow, curve) get fill 0; every other type keeps
        // the source fill.
        fillColor = if (pshapetype == ShapeType.polyline.value || shapeType == ShapeType.polylinecurve.value || isLineLike) {
            0
        } else {
            information.fillColor
        }

        this.rotation = information.rotation
        this.rotationOffset = information.rotationOffset
        pathPoints = information.pathPoints
        type = AnnotationType.shape.value
        // Runs before any point is copied, so a free-form polygon gets 0 sides and an empty
        // polyline keeps sides at null; a polygon takes the source's count or defaultSideCount.
        updateSides(information.sides)
        if (normalized) {
            for (point in information.points) {
                this.points.add(
                    StrokePoint(
                        point.x / size.width,
                        point.y / size.width,
                        point.width / size.width
                    )
                )
            }

            controlPoints.clear()
            for (control in information.controlPoints) {
                controlPoints.add(PointF(control.x / size.width, control.y / size.width))
            }

        } else {
            for (point in information.points) {
                this.points.add(
                    StrokePoint(
                        point.x * size.width,
                        point.y * size.width,
                        point.width * size.width
                    )
                )

                controlPoints.clear()
                for (control in information.controlPoints) {
                    controlPoints.add(PointF(control.x * size.width, control.y * size.width))
                }
            }
        }
    }

    /**
     * Largest stroke width among the points, starting from the first point's width; with no points
     * firstPointSize makes the result 1.
     */
    fun getMaxPointSize(): Float {
        var strokeScale = firstPointSize
        for (point in points) {
            if (strokeScale < point.width) {
                strokeScale = point.width
            }
        }
        return strokeScale
    }

    /**
     * Width of the first point, or 1 with no points; hitTest, buildRegions and setPoint treat it
     * as the stroke width of the whole shape.
     */
    val firstPointSize: Float
        get() {
            return points.firstOrNull()?.width ?: 1.0f
        }

    /** Width of the last point; 1 when there are no points. */
    val lastPointSize: Float
        get() = points.lastOrNull()?.width ?: 1.0f

    /**
     * Only the points and topLeft go to the encoder; the control points are not passed in,
     * although for curves topLeft already takes them into account.
     */
    fun toDataString(): String {
        return PathCodec.encodePoints(topLeft, points)
    }

    fun isCurve(): Boolean {
        return shapeType == ShapeType.curve.value
    }

    /**
     * Free-form polygons, polylines and curved polylines; isRotatable reports this value.
     */
    fun isPolylineType(): Boolean {
        return shapeType == ShapeType.freeformpolygon.value || shapeType == ShapeType.polyline.value || shapeType == ShapeType.polylinecurve.value
    }

    /**
     * Full curve list: first point, each control point with the first point's width, then last
     * point. Null unless the shape is a curve with at least one point and one control point.
     * Example: points [A, B] and control [C] give [A, C, B]; a single point A gives [A, C, A].
     */
    val curvePoints: ArrayList<StrokePoint>?
        get() {
            if (!isCurve()) {
                return null
            }

            if (controlPoints.isEmpty()) {
                return null
            }

            val first = points.firstOrNull() ?: return null
            val last = points.lastOrNull() ?: return null
            val widthSource = points.firstOrNull() ?: return null
            val strokeWidth = widthSource.width
            val list = ArrayList<StrokePoint>()
            list.add(first)
            for (control in controlPoints) {
                list.add(StrokePoint(control.x, control.y, strokeWidth))
            }

            list.add(last)
            return list
        }

    /**
     * Tests whether rectF, with region passed along for the finer node test, touches the shape in
     * strokeScale space. It computes and caches padded bounds, rejects if they miss rectF, makes
     * sure hitRegions exist, then tests the nodes. With a segmentGap it checks every node and
     * marks each one hit as clipped; without one it stops at the first hit.
     */
    fun hitTest(
        tracker: PathBuilder,
        rectF: RectF,
        region: Region,
        clipRegion: Region,
        strokeScale: Float,
        segmentGap: Float?
    ): Boolean {
        var cached = cachedBounds
        if (cached == null) {
            val clist = curvePoints
            val sourceList = clist ?: points
            // For curves scaleCircularPoints gets the curvePoints list, so the bounds cover the
            // control points too.
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, sourceList, true)
            // Padding is half the scaled first-point width, at least 1. Example: width 4 and
            // strokeScale 3 give 6.
            val strokePadding = max(1.0f, (firstPointSize * strokeScale) / 2.0f)
            val rawBounds = GeometryUtils.boundsOfPointList(scaled)
            // The padded box is turned about its own centre corner by corner and the bounds of the
            // four turned corners are cached; a corner that rotatePoint cannot turn is kept as is.
            // Example: a 10 × 10 box at 45° caches a square about 14.1 wide.
            if (rotation != 0.0) {
                rawBounds.inset(-strokePadding, -strokePadding)
                val angleDegrees = GeometryUtils.radiansToDegrees(rotation).toDouble()
                val tl =
                    PointF(rawBounds.left, rawBounds.top)
                val tr =
                    PointF(rawBounds.right, rawBounds.top)
                val bl =
                    PointF(rawBounds.left, rawBounds.bottom)
                val br =
                    PointF(rawBounds.right, rawBounds.bottom)
                val center =
                    PointF(rawBounds.centerX(), rawBounds.centerY())
                cachedBounds = GeometryUtils.boundsOfPointFs(
                    listOf(
                        GeometryUtils.rotatePoint(tl, center, angleDegrees) ?: tl,
                        GeometryUtils.rotatePoint(tr, center, angleDegrees) ?: tr,
                        GeometryUtils.rotatePoint(bl, center, angleDegrees) ?: bl,
                        GeometryUtils.rotatePoint(br, center, angleDegrees) ?: br
                    )
                )
                cached = cachedBounds
            } else {
                // rawBounds is stored before the inset, but it is the same RectF object, so the
                // cached bounds carry the padding here too.
                cachedBounds = rawBounds
                cached = rawBounds
                rawBounds.inset(-strokePadding, -strokePadding)
            }
        }

        // If the cached bounds do not overlap rectF, no region is built or tested.
        if (cached != null && !RectF.intersects(cached, rectF)) {
            return false
        }

        // Nodes built without a gap have no segment on their first node, so a test with a gap
        // rebuilds them; nodes built with a gap are reused as they are by a later test without
        // one.
        val hasGap = segmentGap != null
        val regions = hitRegions
        if (regions != null) {
            if (hasGap) {
                val first = regions.firstOrNull()
                if (first == null || first.segment == null) {
                    buildRegions(tracker, clipRegion, strokeScale, hasGap, segmentGap)
                }
            }
        } else {
            buildRegions(tracker, clipRegion, strokeScale, hasGap, segmentGap)
        }

        // Holds because each branch above either keeps an existing list or has buildRegions assign
        // a new one.
        val entries = checkNotNull(hitRegions)
        var hit = false
        if (hasGap) {
            // Nodes flagged exhausted are skipped, and the gap is doubled before
            // intersectsSegment. Example: segmentGap 8 is tested as 16.
            for (entry in entries) {
                if (entry.exhausted) {
                    continue
                }

                var checkGap = segmentGap
                if (segmentGap != null) {
                    checkGap = segmentGap * 2.0f
                }

                if (entry.intersectsSegment(rectF, region, true, checkGap)) {
                    entry.clipped = true
                    hit = true
                }
            }
            // Keeps scanning after a hit, unlike the branch below, so every touched node gets
            // clipped set; splitShapes relies on those flags.
            return hit
        }

        for (entry in entries) {
            if (entry.intersects(rectF, region)) {
                return true
            }
        }
        return false
    }

    /**
     * Replaces hitRegions with fresh nodes whose regions are paths in strokeScale space clipped to
     * clipRegion. Closed shapes give one solid or ring-shaped region, curves and polylines one
     * stroke-band region, lines with withGap one node per computeSegments segment, and every other
     * case one node per chunk of points built by tracker.
     */
    fun buildRegions(
        tracker: PathBuilder,
        clipRegion: Region,
        strokeScale: Float,
        withGap: Boolean,
        segmentGap: Float?
    ) {
        hitRegions = ArrayList()
        if (shapeType == ShapeType.rectangle.value || shapeType == ShapeType.ellipse.value
            || shapeType == ShapeType.isoscelestriangle.value || shapeType == ShapeType.polygon.value
            || shapeType == ShapeType.freeformpolygon.value
        ) {
            // Padding is half the scaled width (at least 1), and halfStroke below halves it again,
            // so the ring is half as wide as the scaled stroke. Example: width 4 and strokeScale 2
            // give padding 4, halfStroke 2 and a ring 4 wide.
            val strokePadding = max(1.0f, (max(1.0f, firstPointSize * strokeScale) / 2.0f))
            val clist = curvePoints
            val sourceList = clist ?: points
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, sourceList, true)
            var shapePath: Path? = null
            val boundsMap: RectF? = null
            // The outer rectangle grows by halfStroke and the inner shrinks by it; when unfilled,
            // XOR of the two leaves only the border band. Example: 100 × 50 with halfStroke 2
            // gives outer 104 × 54 and inner 96 × 46.
            if (shapeType == ShapeType.rectangle.value) {
                val first = scaled.firstOrNull()
                val last = scaled.lastOrNull()
                if (first != null && last != null) {
                    val start = first.toPointF()
                    val end2 = last.toPointF()
                    val filled = fillColor != 0
                    val rect = GeometryUtils.rectFromPoints(start, end2)
                    val rect2 = RectF(rect)
                    val halfStroke = strokePadding / 2
                    rect.inset(-halfStroke, -halfStroke)
                    rect2.inset(halfStroke, halfStroke)
                    val innerPath = Path()
                    innerPath.moveTo(rect2.left, rect2.top)
                    innerPath.lineTo(rect2.right, rect2.top)
                    innerPath.lineTo(rect2.right, rect2.bottom)
                    innerPath.lineTo(rect2.left, rect2.bottom)
                    innerPath.lineTo(rect2.left, rect2.top)
                    shapePath = Path()
                    shapePath.moveTo(rect.left, rect.top)
                    shapePath.lineTo(rect.right, rect.top)
                    shapePath.lineTo(rect.right, rect.bottom)
                    shapePath.lineTo(rect.left, rect.bottom)
                    shapePath.lineTo(rect.left, rect.top)
                    if (!filled) {
                        shapePath.op(innerPath, Path.Op.XOR)
                    }

                    // Rotation is applied after the ring is formed, so the inner and outer edges
                    // turn together.
                    GeometryUtils.rotatePath(shapePath, rotation)
                } else {
                    // Reached only when scaled is empty; createRectPath then returns null and the
                    // region below stays empty. The triangle, ellipse and polygon fallbacks behave
                    // the same way.
                    shapePath = createRectPath(scaled)
                }
            } else if (shapeType == ShapeType.isoscelestriangle.value) {
                val first = scaled.firstOrNull()
                val last = scaled.lastOrNull()
                if (first != null && last != null) {
                    val start = first.toPointF()
                    val end2 = last.toPointF()
                    val filled = fillColor != 0
                    val rect = GeometryUtils.rectFromPoints(start, end2)
                    // The apex follows the drag: dragging upward (start below end) puts it at the
                    // centre of the bottom edge, otherwise at the centre of the top edge. Example:
                    // start (0, 100) and end (60, 0) give the apex (30, 100) and the base along y
                    // = 0.
                    var direction = 1
                    if (start.y > end2.y) {
                        direction = -1
                    }

                    val rect2 = RectF(rect)
                    val halfStroke = strokePadding / 2
                    rect.inset(-halfStroke, -halfStroke)
                    rect2.inset(halfStroke, halfStroke)
                    val innerPath = Path()
                    if (direction == -1) {
                        innerPath.moveTo(rect2.centerX(), rect2.bottom)
                        innerPath.lineTo(rect2.right, rect2.top)
                        innerPath.lineTo(rect2.left, rect2.top)
                        innerPath.lineTo(rect2.centerX(), rect2.bottom)
                    } else {
                        innerPath.moveTo(rect2.centerX(), rect2.top)
                        innerPath.lineTo(rect2.right, rect2.bottom)
                        innerPath.lineTo(rect2.left, rect2.bottom)
                        innerPath.lineTo(rect2.centerX(), rect2.top)
                    }

                    shapePath = Path()
                    if (direction == -1) {
                        shapePath.moveTo(rect.centerX(), rect.bottom)
                        shapePath.lineTo(rect.right, rect.top)
                        shapePath.lineTo(rect.left, rect.top)
                        shapePath.lineTo(rect.centerX(), rect.bottom)
                    } else {
                        shapePath.moveTo(rect.centerX(), rect.top)
                        shapePath.lineTo(rect.right, rect.bottom)
                        shapePath.lineTo(rect.left, rect.bottom)
                        shapePath.lineTo(rect.centerX(), rect.top)
                    }

                    if (!filled) {
                        shapePath.op(innerPath, Path.Op.XOR)
                    }

                    GeometryUtils.rotatePath(shapePath, rotation)
                } else {
                    shapePath = createArrowPath(scaled)
                }
            } else if (shapeType == ShapeType.ellipse.value) {
                val first = scaled.firstOrNull()
                val last = scaled.lastOrNull()
                if (first != null && last != null) {
                    val start = first.toPointF()
                    val end2 = last.toPointF()
                    val halfStroke = strokePadding / 2
                    val filled = fillColor != 0
                    // Corners are sorted, so every drag direction gives a non-inverted rectangle.
                    val rect = RectF(
                        if (start.x < end2.x) {
                            start.x
                        } else {
                            end2.x
                        },
                        if (start.y < end2.y) {
                            start.y
                        } else {
                            end2.y
                        },
                        if (start.x > end2.x) {
                            start.x
                        } else {
                            end2.x
                        },
                        if (start.y > end2.y) {
                            start.y
                        } else {
                            end2.y
                        }
                    )
                    val extended = RectF(rect)
                    extended.inset(-halfStroke, -halfStroke)
                    val shapePath2 = Path()
                    shapePath2.addOval(extended, Path.Direction.CW)
                    val rect3 = RectF(rect)
                    rect3.inset(halfStroke, halfStroke)
                    val hole = Path()
                    hole.addOval(rect3, Path.Direction.CW)
                    if (!filled) {
                        shapePath2.op(hole, Path.Op.XOR)
                    }

                    // Turned about the centre of the path's own bounds, with the radians converted
                    // to degrees for Matrix.
                    val radians = rotation
                    val bounds = RectF()
                    shapePath2.computeBounds(bounds, true)
                    val matrix = Matrix()
                    matrix.setRotate(
                        (radians / Math.PI * 180.0).toFloat(),
                        bounds.centerX(),
                        bounds.centerY()
                    )
                    shapePath2.transform(matrix)
                    shapePath = shapePath2
                } else {
                    shapePath = createOvalPath(scaled)
                }
            } else if (shapeType == ShapeType.polygon.value) {
                val first = scaled.firstOrNull()
                val last = scaled.lastOrNull()
                if (first != null && last != null) {
                    val start = first.toPointF()
                    val end2 = last.toPointF()
                    // Regular polygon fitted to the ellipse spanned by the two points. Vertex i
                    // lies at angle i × 2π / sideCount measured from straight up, and x uses cx −
                    // sin, so vertices run toward the left. Example: 4 sides, centre (0, 0), radii
                    // 10 give (0, −10), (−10, 0), (0, 10), (10, 0).
                    val sideCount = sides ?: defaultSideCount
                    val filled = fillColor != 0
                    val rx = abs(end2.x - start.x) / 2f
                    val ry = abs(end2.y - start.y) / 2f
                    val cx = (start.x + end2.x) / 2f
                    val cy = (start.y + end2.y) / 2f
                    // Negative when dragged upward, which mirrors the vertices vertically so the
                    // first vertex sits at the bottom instead of the top.
                    val xDirection = if (start.y > end2.y) {
                        -1
                    } else {
                        1
                    }
                    val angle = (6.283185307179586 / sideCount).toFloat()
                    val xs = ArrayList<Float>()
                    val ys = ArrayList<Float>()
                    val shape2 = Path()
                    var i = 0
                    while (i < sideCount) {
                        val step = angle.toDouble() * i
                        val px = (cx - sin(step) * rx).toFloat()
                        val py = (cy - cos(step) * (ry * xDirection)).toFloat()
                        if (i == 0) {
                            xs.add(px)
                            ys.add(py)
                            shape2.moveTo(px, py)
                        } else {
                            xs.add(px)
                            ys.add(py)
                            shape2.lineTo(px, py)
                        }
                        i++
                    }
                    shape2.close()
                    val innerPath = Path()
                    // The second contour comes from offsetPolygon with half the padding; which
                    // side it lands on depends on vertex order, but when unfilled XOR keeps the
                    // band between the two contours either way.
                    val inner = offsetPolygon(strokePadding / 2f, xs, ys)
                    if (!inner.isEmpty()) {
                        innerPath.moveTo(inner[0].x, inner[0].y)
                        for (index in 1 until inner.size) {
                            innerPath.lineTo(inner[index].x, inner[index].y)
                        }
                        innerPath.close()
                    }

                    if (!filled) {
                        shape2.op(innerPath, Path.Op.XOR)
                    }

                    val radians = rotation
                    val bounds = RectF()
                    shape2.computeBounds(bounds, true)
                    val matrix = Matrix()
                    matrix.setRotate(
                        (radians / Math.PI * 180.0).toFloat(),
                        bounds.centerX(),
                        bounds.centerY()
                    )
                    shape2.transform(matrix)
                    shapePath = shape2
                } else {
                    shapePath = createPolygonPath(scaled)
                }
            } else if (shapeType == ShapeType.freeformpolygon.value) {
                // Closed through every scaled point, the first one being both the moveTo and the
                // first lineTo target; this branch applies no rotation.
                val filled = fillColor != 0
                val xs = ArrayList<Float>()
                val ys = ArrayList<Float>()
                shapePath = Path()
                val first = scaled.firstOrNull()
                if (first != null) {
                    shapePath.moveTo(first.x, first.y)
                    for (point in scaled) {
                        xs.add(point.x)
                        ys.add(point.y)
                        shapePath.lineTo(point.x, point.y)
                    }

                    shapePath.close()
                    val innerPath = Path()
                    val inner = offsetPolygon(strokePadding / 2, xs, ys)
                    if (!inner.isEmpty()) {
                        innerPath.moveTo(inner[0].x, inner[0].y)
                        for (index in 1 until inner.size) {
                            innerPath.lineTo(inner[index].x, inner[index].y)
                        }

                        innerPath.close()
                    }

                    if (!filled) {
                        shapePath.op(innerPath, Path.Op.XOR)
                    }
                }
            } else {
                shapePath = createShapePath(scaled)
            }

            // Region.setPath clips the path to clipRegion; with a null path the region stays
            // empty.
            val region = Region()
            if (shapePath != null) {
                region.setPath(shapePath, clipRegion)
            }

            val node = PathRegionNode()
            node.region = region
            node.bounds = boundsMap
            node.rects = null
            hitRegions?.add(node)
        } else if (isCurve()) {
            // For curves the band half-width is half the scaled width, without the extra halving
            // used for closed shapes. scaled comes from curvePoints, so index 1 is the first
            // control point.
            val strokePadding = max(1.0f, (firstPointSize * strokeScale))
            val clist = curvePoints
            val sourceList = clist ?: points
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, sourceList, true)
            val path: Path
            val first = scaled.firstOrNull()
            if (first == null) {
                path = Path()
            } else {
                val last = scaled.lastOrNull()
                if (last == null) {
                    path = Path()
                } else {
                    val control = scaled.getOrNull(1)
                    if (control == null) {
                        path = Path()
                    } else {
                        val halfStroke = strokePadding / 2.0f
                        // x1, y1 is the quadratic control that makes the curve pass through the
                        // stored point at t = 0.5, since the midpoint of a quadratic is (start + 2
                        // × control + end) / 4. Example: ends (0, 0) and (10, 0) with stored point
                        // (5, 5) give control (5, 10).
                        val x1 =
                            control.x * 2.0f - (first.x + last.x) / 2.0f
                        val y1 =
                            control.y * 2.0f - (first.y + last.y) / 2.0f
                        // fourPointsAround returns left, right, top and bottom offsets. The first
                        // contour runs along the top offsets and back along the bottom ones, the
                        // second does the same with left and right, so the path holds one band
                        // shifted vertically and one shifted horizontally.
                        val c1Bound = fourPointsAround(halfStroke, first.toPointF())
                        val c2Bound = fourPointsAround(halfStroke, last.toPointF())
                        val cBound =
                            fourPointsAround(halfStroke, PointF(x1, y1))
                        val curve = Path()
                        curve.moveTo(c1Bound[2].x, c1Bound[2].y)
                        curve.quadTo(
                            cBound[2].x,
                            cBound[2].y,
                            c2Bound[2].x,
                            c2Bound[2].y
                        )
                        curve.lineTo(c2Bound[3].x, c2Bound[3].y)
                        curve.quadTo(
                            cBound[3].x,
                            cBound[3].y,
                            c1Bound[3].x,
                            c1Bound[3].y
                        )
                        curve.lineTo(c1Bound[2].x, c1Bound[2].y)
                        curve.moveTo(c1Bound[0].x, c1Bound[0].y)
                        curve.quadTo(
                            cBound[0].x,
                            cBound[0].y,
                            c2Bound[0].x,
                            c2Bound[0].y
                        )
                        curve.lineTo(c2Bound[1].x, c2Bound[1].y)
                        curve.quadTo(
                            cBound[1].x,
                            cBound[1].y,
                            c1Bound[1].x,
                            c1Bound[1].y
                        )
                        val startRect = RectF(
                            first.x - halfStroke,
                            first.y - halfStroke,
                            first.x + halfStroke,
                            first.y + halfStroke
                        )
                        val lastRect = RectF(
                            last.x - halfStroke,
                            last.y - halfStroke,
                            last.x + halfStroke,
                            last.y + halfStroke
                        )
                        val controlRect = RectF(
                            control.x - halfStroke,
                            control.y - halfStroke,
                            control.x + halfStroke,
                            control.y + halfStroke
                        )
                        // Round caps of radius halfStroke are added at both ends and at the stored
                        // mid-curve point, in the same path as the bands.
                        curve.addOval(startRect, Path.Direction.CW)
                        curve.addOval(lastRect, Path.Direction.CW)
                        curve.addOval(controlRect, Path.Direction.CW)
                        curve.close()
                        path = curve
                    }
                }
            }

            val region = Region()
            region.setPath(path, clipRegion)
            val node = PathRegionNode()
            node.region = region
            node.rects = null
            hitRegions?.add(node)
        } else if (shapeType == ShapeType.polyline.value) {
            // Circle radius is half the scaled width, at least 1, and circles are placed every 0.3
            // × radius along each segment, so neighbours overlap heavily. Example: radius 5 gives
            // a step of 1.5, so a 30-long segment gets 20 circles, from its start to just short of
            // its end.
            val strokePadding = max(1.0f, (firstPointSize * strokeScale))
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, points, true)
            val halfStroke = max(1.0f, (strokePadding / 2.0f))
            val path: Path
            if (scaled.isEmpty()) {
                path = Path()
            } else {
                path = Path()
                val last = scaled.size - 1
                for (i in 0 until last) {
                    val startPoint = scaled[i].toPointF()
                    val endPoint = scaled[i + 1].toPointF()
                    val dx = endPoint.x - startPoint.x
                    val dy = endPoint.y - startPoint.y
                    // A zero-length segment gives NaN steps, but the loop test 0 < 0 fails first,
                    // so nothing is added for it; a single point gives no segments and an empty
                    // region.
                    val length = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                    val xStep = dx / length
                    val yStep = dy / length
                    val step = 0.3f * halfStroke
                    var s = 0.0f
                    // Cover each segment with overlapping circles
                    while (s < length) {
                        val x = startPoint.x + s * xStep
                        val y = startPoint.y + s * yStep
                        path.addCircle(x, y, halfStroke, Path.Direction.CW)
                        s += step
                    }
                }
            }

            val region = Region()
            region.setPath(path, clipRegion)
            val node = PathRegionNode()
            node.region = region
            node.rects = null
            hitRegions?.add(node)
        } else if (shapeType == ShapeType.polylinecurve.value) {
            val strokePadding = max(1.0f, (firstPointSize * strokeScale))
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, points, true)
            val halfStroke = max(1.0f, (strokePadding / 2.0f))
            // interpolateCurve gives the smoothed points; each point from index 1 on gets a circle
            // of the half width, and the lineTo calls join them in the same path.
            val curve = GeometryUtils.interpolateCurve(scaled)
            val path = Path()
            if (curve != null && !curve.isEmpty()) {
                for (i in 1 until curve.size) {
                    path.lineTo(
                        curve[i].x,
                        curve[i].y
                    )
                    path.addCircle(
                        curve[i].x,
                        curve[i].y,
                        halfStroke,
                        Path.Direction.CW
                    )
                }
            }

            val region = Region()
            region.setPath(path, clipRegion)
            val node = PathRegionNode()
            node.region = region
            node.rects = null
            hitRegions?.add(node)
        } else if (withGap && shapeType == ShapeType.line.value) {
            val strokePadding = max(1.0f, (firstPointSize * strokeScale))
            val segments = computeSegments(strokeScale, strokePadding, segmentGap)
            val entries = ArrayList<PathRegionNode>()
            val collectRegions = segments
            var collectIndex = 0
            while (collectIndex < collectRegions.size) {
                val segment = collectRegions[collectIndex]
                collectIndex++

                val region = PathRegionNode()
                region.segment = segment
                val bezier = segment.scaledBezier
                val path = tracker.buildPath(
                    if (bezier != null) BezierUtils.sample(bezier) else arrayListOf(
                        segment.start.scaledPoint,
                        segment.end.scaledPoint
                    ),
                    strokePadding
                )
                val rgn = Region()
                if (path != null) {
                    rgn.setPath(path, clipRegion)
                }

                region.region = rgn
                region.rects = arrayListOf(segment.scaledPtRect)
                entries.add(region)
            }

            // Returns here because the node list is swapped in whole, not appended to hitRegions.
            hitRegions = entries
            return
        } else {
            // Handles lines without a gap, arrows and any other type by cutting the points into
            // chunks. Each new chunk starts with the two points before the current one, so it
            // shares two points with the previous chunk and the stroke shows no break between
            // nodes.
            val strokePadding = max(1.0f, (firstPointSize * strokeScale))
            val halfStroke = max(1.0f, (strokePadding / 2.0f))
            val clist = curvePoints
            val sourceList = clist ?: points
            val scaled = GeometryUtils.scaleCircularPoints(strokeScale, sourceList, true)
            var count = 0
            var segment: ArrayList<StrokePoint>? = null

            for (i in 0 until scaled.size) {
                // At i = 0 the clamped indexes all give point 0, so the first chunk begins with
                // point 0 three times.
                val twoBackIndex = max(0, i - 2)
                val oneBackIndex = max(0, i - 1)
                val current = scaled[i]
                val reserved = scaled[oneBackIndex]
                val prior = scaled[twoBackIndex]
                if (segment == null) {
                    segment = ArrayList()
                    segment.add(prior)
                    segment.add(reserved)
                }

                segment.add(current)
                count++
                if (count > maxSegmentPoints) {
                    val rects = GeometryUtils.segmentRects(halfStroke, segment)
                    val path = tracker.buildPath(segment, strokePadding)
                    val rgn = Region()
                    if (path != null) {
                        rgn.setPath(path, clipRegion)
                    }

                    val node = PathRegionNode()
                    node.region = rgn
                    node.rects = rects
                    hitRegions?.add(node)
                    segment = null
                    count = 0
                }
            }

            // When the last point exactly filled a chunk there is nothing left to add.
            if (segment == null || segment.isEmpty()) {
                return
            }

            val rects = GeometryUtils.segmentRects(halfStroke, segment)
            // With fewer than three points the last point is appended 3 − size more times;
            // segmentRects has already been taken from the chunk without them.
            val remaining = 3 - scaled.size
            if (remaining > 0) {
                for (i in 0 until remaining) {
                    val last = segment.last()
                    segment.add(
                        StrokePoint(
                            last.x,
                            last.y,
                            last.width
                        )
                    )
                }
            }

            val path = tracker.buildPath(segment, strokePadding)
            val rgn = Region()
            if (path != null) {
                rgn.setPath(path, clipRegion)
            }

            val node = PathRegionNode()
            node.region = rgn
            node.rects = rects
            hitRegions?.add(node)
        }
    }

    /**
     * Builds the plain geometric path for a scaled point list. A curve needs at least three points
     * and uses the same midpoint-through control as the curve band; a free-form polygon needs more
     * than three points. Any other type logs a warning (unless it equals FigureType.none) and
     * becomes a line for two points or a polyline otherwise.
     */
    private fun createShapePath(source: List<StrokePoint>): Path? {
        return if (shapeType == ShapeType.line.value || shapeType == ShapeType.arrow.value) {
            createLinePath(source)
        } else if (shapeType == ShapeType.curve.value) {
            val first = source.firstOrNull()
            val last = source.lastOrNull()
            val control = source.getOrNull(1)
            if (source.size >= 3 && first != null && last != null && control != null) {
                val path = Path()
                path.moveTo(first.x, first.y)
                val x1 = control.x * 2f - (last.x + first.x) / 2f
                val y1 = control.y * 2f - (last.y + first.y) / 2f
                path.quadTo(x1, y1, last.x, last.y)
                path
            } else {
                null
            }
        } else if (shapeType == ShapeType.rectangle.value) {
            createRectPath(source)
        } else if (shapeType == ShapeType.ellipse.value) {
            createOvalPath(source)
        } else if (shapeType == ShapeType.isoscelestriangle.value) {
            createArrowPath(ArrayList(source))
        } else if (shapeType == ShapeType.polyline.value) {
            createPolylinePath(source)
        } else if (shapeType == ShapeType.polygon.value) {
            createPolygonPath(source)
        } else if (shapeType == ShapeType.freeformpolygon.value) {
            if (source.size > 3) {
                val first = source.firstOrNull()
                if (first != null) {
                    val path = Path()
                    path.moveTo(first.x, first.y)
                    for (point in source) {
                        path.lineTo(point.x, point.y)
                    }
                    path.lineTo(first.x, first.y)
                    path
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            if (shapeType != FigureType.none.value) {
                Log.w("createShapePath", "Wrong Shape")
            }
            if (source.size == 2) {
                createLinePath(source)
            } else {
                createPolylinePath(source)
            }
        }
    }

    /**
     * Curves, arrows and lines; the converting constructor gives these no fill.
     */
    val isLineLike: Boolean
        get() = shapeType == ShapeType.curve.value ||
            shapeType == ShapeType.arrow.value ||
            shapeType == ShapeType.line.value

    /**
     * Rectangle, ellipse, polygon and isosceles triangle, the shapes drawn from the box of two
     * points.
     */
    val hasSides: Boolean
        get() = shapeType == ShapeType.rectangle.value ||
            shapeType == ShapeType.ellipse.value ||
            shapeType == ShapeType.polygon.value ||
            shapeType == ShapeType.isoscelestriangle.value

    /**
     * Returns a copy keeping only the first and last point; splitShapes uses it for straight
     * lines. With no points it returns this instead of a copy, and with one point the copy holds
     * that point twice.
     */
    fun reduceToEndpoints(): DrawingShape {
        val reduced = this.copy() as DrawingShape
        val first = reduced.points.firstOrNull() ?: return this
        val last = reduced.points.lastOrNull() ?: return this
        reduced.points.clear()
        reduced.points.add(first)
        reduced.points.add(last)
        return reduced
    }

    /**
     * Cuts the shape at the nodes hitTest marked clipped and returns the kept pieces as new
     * shapes. It walks hitRegions in order, collecting (point, curve) pairs: an unclipped node
     * adds one raw point, while a clipped node turns the collected run into a shape, emits each
     * middle span as its own two-point shape and starts the next run at its suffix point. Returns
     * a list holding only this when no regions were built, and an empty list when the list is
     * empty.
     */
    fun splitShapes(): ArrayList<DrawingShape> {
        val results = ArrayList<DrawingShape>()
        val curRegions = hitRegions ?: return arrayListOf(this)
        val lastIndex = curRegions.lastIndex
        if (curRegions.isEmpty() || lastIndex < 0) {
            return results
        }

        var sequence = ArrayList<Pair<SplitPointInfo, CubicBezier?>>()
        val isStraightLine = shapeType == ShapeType.line.value
        var tailRegion: SplitBezierMakerPoint? = null
        var prevRegion: PathRegionNode? = null
        for (sequenceIndex in 0..lastIndex) {
            val currentRegion = curRegions.getOrNull(sequenceIndex) ?: continue
            if (currentRegion.clipped) {
                var head: SplitBezierMakerPoint? = null
                var middle: List<PathRegionSegment>? = null
                var suffixPoint: SplitBezierMakerPoint? = null
                // head is the end of the first of the three pieces splitSegments returns, middle
                // is the second, and suffixPoint and tailRegion are the start and end of the
                // third. An exhausted node gives none of them and clears tailRegion.
                if (!currentRegion.exhausted) {
                    val parts = currentRegion.splitSegments()
                    head = parts?.first?.end
                    suffixPoint = parts?.third?.start
                    tailRegion = parts?.third?.end
                    middle = parts?.second
                } else {
                    tailRegion = null
                }

                if (!sequence.isEmpty()) {
                    val previous = prevRegion
                    // When a run is open, the node starts on a midpoint, offers no head and
                    // follows an unclipped node, the previous node's end midpoint is added with
                    // that node's curve so the run reaches the boundary between the two.
                    val needBridge =
                        currentRegion.segment?.start?.type == PointType.MID_POINT &&
                        head == null &&
                        previous != null &&
                        !previous.clipped
                    if (needBridge && previous != null) {
                        val prevSegment = previous.segment
                        if (prevSegment?.end?.type == PointType.MID_POINT) {
                            val midPoint = prevSegment?.end?.toPointInfo()
                            if (midPoint != null) {
                                sequence.add(
                                    Pair(
                                        midPoint,
                                        previous.segment?.scaledBezier
                                    )
                                )
                            }
                        }
                    }
                } else if (prevRegion == null) {
                    val current = currentRegion.segment?.start?.type
                    if (current == PointType.RAW_POINT && head != null) {
                        val startPoint = currentRegion.segment?.start?.toPointInfo()
                        if (startPoint != null) {
                            sequence.add(
                                Pair(
                                    startPoint,
                                    currentRegion.segment?.scaledBezier
                                )
                            )
                        }
                    }
                }

                if (head != null) {
                    val headPoint = head.toPointInfo()
                    sequence.add(Pair(headPoint, null))
                }

                // A piece needs at least two entries. If the last entry carries a curve, one more
                // point is added first: the point on that curve nearest the entry's scaled point,
                // divided by the segment's scaleSize to return to raw coordinates, with the width
                // of the node's raw end point.
                if (!sequence.isEmpty() && sequence.size > 1) {
                    val sample = sequence.lastOrNull()
                    val scaleSize = currentRegion.segment?.scaleSize
                    val curve = sample?.second
                    if (sample != null && scaleSize != null && curve != null) {
                        val base = sample.first
                        val guide = base.scaledPoint
                        val mid = BezierUtils.nearestPoint(curve, guide.toPointF())
                        val vertex = currentRegion.segment?.end?.rawPoint ?: base.rawPoint
                        val point = StrokePoint(
                            mid.x / scaleSize,
                            mid.y / scaleSize,
                            vertex.width
                        )
                        val info = SplitPointInfo(
                            point,
                            false,
                            StrokePoint(mid.x, mid.y, guide.width)
                        )
                        sequence.add(Pair(info, curve))
                    }

                    var shape = buildShape(sequence)
                    if (isStraightLine) {
                        shape = shape.reduceToEndpoints()
                    }

                    results.add(shape)
                }

                // The run is reset even when no piece was built, so a single collected point
                // before a clipped node is dropped.
                sequence = ArrayList()
                if (middle != null && !middle.isEmpty()) {
                    // Each middle span becomes a standalone shape from its start and end, with raw
                    // and scaled points copied into fresh StrokePoints.
                    for (span in middle) {
                        val info = ArrayList<Pair<SplitPointInfo, CubicBezier?>>()
                        val subA =
                            StrokePoint(
                                span.start.rawPoint.x,
                                span.start.rawPoint.y,
                                span.start.rawPoint.width
                            )
                        val pointA =
                            StrokePoint(
                                span.start.scaledPoint.x,
                                span.start.scaledPoint.y,
                                span.start.scaledPoint.width
                            )
                        info.add(
                            Pair(
                                SplitPointInfo(
                                    subA,
                                    false,
                                    pointA
                                ),
                                null
                            )
                        )
                        val subB =
                            StrokePoint(
                                span.end.rawPoint.x,
                                span.end.rawPoint.y,
                                span.end.rawPoint.width
                            )
                        val pointB =
                            StrokePoint(
                                span.end.scaledPoint.x,
                                span.end.scaledPoint.y,
                                span.end.scaledPoint.width
                            )
                        info.add(
                            Pair(
                                SplitPointInfo(
                                    subB,
                                    false,
                                    pointB
                                ),
                                null
                            )
                        )
                        var shape = buildShape(info)
                        if (isStraightLine) {
                            shape = shape.reduceToEndpoints()
                        }

                        results.add(shape)
                    }
                }

                // The suffix point opens the next run.
                if (suffixPoint != null) {
                    val suffixInfo = suffixPoint.toPointInfo()
                    sequence.add(Pair(suffixInfo, null))
                }
            } else {
                // Unclipped node: its raw point is the segment start if that is raw, otherwise the
                // end if that is raw; a node with midpoints at both ends adds nothing.
                val baseEnd = sequence.lastOrNull()?.first?.rawPoint

                var checkRegion: SplitBezierMakerPoint? = null
                val segment = currentRegion.segment
                val startPoint = segment?.start

                if (startPoint != null && startPoint.type == PointType.RAW_POINT) {
                    checkRegion = startPoint
                } else {
                    val endPoint = segment?.end
                    if (endPoint != null && endPoint.type == PointType.RAW_POINT) {
                        checkRegion = if (segment != null) endPoint else null
                    }
                }

                if (checkRegion != null) {
                    val check = checkRegion.rawPoint
                    // Exact match on x, y and width with the last collected raw point, so the
                    // point shared by neighbouring nodes is added once.
                    val same =
                        baseEnd != null && baseEnd.x == check.x &&
                            baseEnd.y == check.y &&
                            baseEnd.width == check.width
                    if (!same) {
                        // A new run at a node that begins on a midpoint first gets that midpoint
                        // with the node's curve.
                        if (sequence.isEmpty()) {
                            val prevEnd = currentRegion.segment?.start
                            if (prevEnd?.type == PointType.MID_POINT) {
                                val fixPoint = prevEnd?.toPointInfo()
                                if (fixPoint != null) {
                                    sequence.add(
                                        Pair(
                                            fixPoint,
                                            currentRegion.segment?.scaledBezier
                                        )
                                    )
                                }
                            }
                        }

                        // When nothing has been collected yet and the node starts on a raw point
                        // with a curve, the start goes in through toScaledPoint rather than as the
                        // plain raw point.
                        if (baseEnd == null) {
                            val startSegment = currentRegion.segment
                            if (startSegment?.start?.type == PointType.RAW_POINT) {
                                val curve = startSegment?.scaledBezier
                                val scaleSize = startSegment?.scaleSize
                                if (curve != null && scaleSize != null) {
                                    val anchor =
                                        currentRegion.segment?.start?.toScaledPoint(curve, scaleSize)
                                    if (anchor != null) {
                                        sequence.add(
                                            Pair(
                                                anchor,
                                                currentRegion.segment?.scaledBezier
                                            )
                                        )
                                    }

                                    // Skips recording this region as the previous one
                                    continue
                                }
                            }
                        }

                        val forward = checkRegion.toPointInfo()
                        sequence.add(
                            Pair(
                                forward,
                                currentRegion.segment?.scaledBezier
                            )
                        )
                    }
                }
            }
            prevRegion = currentRegion
        }

        // The last run is closed: a single point is paired with the end of the last clipped node's
        // third piece if there is one, and a run of two or more entries becomes the final shape.
        if (!sequence.isEmpty()) {
            val tail = tailRegion
            if (tail != null && sequence.size == 1) {
                sequence.add(
                    Pair(
                        tail.toPointInfo(),
                        null
                    )
                )
            }

            if (sequence.size > 1) {
                var finalShape = buildShape(sequence)
                if (isStraightLine) {
                    finalShape = finalShape.reduceToEndpoints()
                }

                results.add(finalShape)
            }
        }

        return results
    }

    /**
     * Turns the points into a chain of PathRegionSegments in scaled space for erasing with a gap.
     * A straight line may first be resampled into even steps, then the points are turned by
     * rotation about their bounds centre, a midpoint is placed between each pair of distinct
     * neighbours, and one segment is made per entry of that raw/mid chain, each with an optional
     * Bezier and padded bounds.
     */
    fun computeSegments(
        strokeScale: Float,
        strokeWidth: Float,
        segmentGap: Float?
    ): ArrayList<PathRegionSegment> {
        val halfStroke = max(1.0f, (strokeWidth) / 2.0f)
        val segments = ArrayList<PathRegionSegment>()
        val scaledStrokePoints = ArrayList<StrokePoint>()
        val scaledMidPoints = ArrayList<SplitBezierMakerPoint>()
        // A line is resampled into stepCount points, stepCount being the scaled length divided by
        // segmentGap and truncated, but only when it exceeds 2. Example: length 100, strokeScale
        // 2, gap 20 give 10 steps: points at 0 %, 10 % … 90 % of the way with the first width,
        // plus the last point, 11 in all.
        val basePoints: List<StrokePoint> = if (shapeType == ShapeType.line.value && segmentGap != null && segmentGap > 0.0f) {
            val first = points.firstOrNull()
            val last = points.lastOrNull()
            if (first != null && last != null) {
                val a = first.toPointF()
                val b = last.toPointF()
                val lineDistance = (
                        Math.sqrt(
                            ((b.y - a.y).toDouble().pow(2.0) +
                                (b.x.toDouble() - a.x).pow(2.0))
                        ).toFloat() * strokeScale) / segmentGap
                val stepCount = lineDistance.toInt()
                if (stepCount > 2) {
                    val deltaX = last.x - first.x
                    val deltaY = last.y - first.y
                    val stepX = deltaX / stepCount
                    val stepY = deltaY / stepCount
                    val projected = ArrayList<StrokePoint>()
                    for (index in 0 until stepCount) {
                        projected.add(
                            StrokePoint(
                                (first.x + index * stepX),
                                (first.y + index * stepY),
                                first.width
                            )
                        )
                    }
                    projected.add(StrokePoint(last.x, last.y, last.width))
                    projected
                } else {
                    points
                }
            } else {
                points
            }
        } else {
            points
        }
        // A rotated shape has its points turned by rotation, in degrees, about the centre of their
        // bounds, so the segments match the drawn shape; a point whose mapping throws is dropped.
        val fallback =
            if (rotation != 0.0) {
                val bounds = GeometryUtils.boundsOfPointList(basePoints)
                val pivot =
                    PointF(
                        bounds.centerX(),
                        bounds.centerY()
                    )
                val angle = GeometryUtils.radiansToDegrees(rotation)
                val rotated = ArrayList<StrokePoint>()
                for (point in basePoints) {
                    val coords =
                        floatArrayOf(
                            point.toPointF().x,
                            point.toPointF().y
                        )
                    var dest: PointF? = null
                    try {
                        val matrix = Matrix()
                        matrix.setRotate(angle.toFloat(), pivot.x, pivot.y)
                        matrix.mapPoints(coords)
                        dest = PointF(coords[0], coords[1])
                    } catch (e: Exception) {
                    }
                    if (dest != null) {
                        rotated.add(StrokePoint(dest.x, dest.y, point.width))
                    }
                }
                rotated
            } else {
                basePoints
            }

        // No points means no segments.
        val origin = fallback.firstOrNull() ?: return segments

        val scaledOrigin = StrokePoint(
            origin.x * strokeScale,
            origin.y * strokeScale,
            origin.width * strokeScale
        )
        var anchor = SplitBezierMakerPoint(
            origin,
            scaledOrigin,
            PointType.RAW_POINT
        )
        scaledStrokePoints.add(scaledOrigin)
        scaledMidPoints.add(anchor)

        // Interleave a midpoint between each pair of distinct raw points
        for (q in fallback) {
            // A point equal in x, y and width to the last kept one is skipped, so the first pass
            // always skips the origin itself. Example: A, B, C give the chain A, mid(AB), B,
            // mid(BC), C, each midpoint taking the width of the later point.
            val prev = anchor.rawPoint
            if (prev.x == q.x &&
                prev.y == q.y &&
                prev.width == q.width
            ) {
                continue
            }

            val af = PointF(
                prev.x,
                prev.y
            )
            val bp = PointF(q.x, q.y)
            val midX = (af.x + bp.x) / 2f
            val midY = (af.y + bp.y) / 2f
            val midStroke = q.width
            val midPoint = StrokePoint(midX, midY, midStroke)
            val scaledMid = StrokePoint(
                midPoint.x * strokeScale,
                midPoint.y * strokeScale,
                midPoint.width * strokeScale
            )
            scaledMidPoints.add(
                SplitBezierMakerPoint(
                    midPoint,
                    scaledMid,
                    PointType.MID_POINT
                )
            )
            val scaledPoint = StrokePoint(
                q.x * strokeScale,
                q.y * strokeScale,
                q.width * strokeScale
            )
            anchor = SplitBezierMakerPoint(q, scaledPoint, PointType.RAW_POINT)
            scaledMidPoints.add(anchor)
            scaledStrokePoints.add(scaledPoint)
        }
        // Three distinct points get one Bezier through all three; four or more get one from the
        // first two points to the midpoint of the second and third, with their averaged width.
        val isThreePoints = scaledStrokePoints.size == 3
        val isMorePoints = scaledStrokePoints.size > 3
        var controlBezier: CubicBezier? = null
        if (isThreePoints) {
            val first = scaledStrokePoints.getOrNull(0)
            val second = scaledStrokePoints.getOrNull(1)
            val third = scaledStrokePoints.getOrNull(2)
            if (first != null && second != null && third != null) {
                controlBezier = CubicBezier(first, second, third)
            } else {
                controlBezier = null
            }
        } else if (isMorePoints) {
            val first = scaledStrokePoints.getOrNull(0)
            val second = scaledStrokePoints.getOrNull(1)
            val third = scaledStrokePoints.getOrNull(2)
            if (first != null && second != null && third != null) {
                val secondPt = second.toPointF()
                val thirdPt = third.toPointF()
                val centroid =
                    PointF(
                        (secondPt.x + thirdPt.x) / 2f,
                        (secondPt.y + thirdPt.y) / 2f
                    )
                val avgWidth = (third.width + second.width) / 2f
                val endPoint = StrokePoint(centroid.x, centroid.y, avgWidth)
                controlBezier =
                    CubicBezier(first, second, endPoint)
            } else {
                controlBezier = null
            }
        } else {
            controlBezier = null
        }

        val maxIndex = scaledMidPoints.lastIndex
        if (maxIndex < 0) {
            return segments
        }

        // One segment per chain entry, from the entry before it (clamped to 0) to the entry
        // itself; at index 0 both ends are the first entry, so that segment is a single point.
        for (index in 0..maxIndex) {
            var prevIndex = max(0, index - 1)
            val prevPt = scaledMidPoints.getOrNull(prevIndex) ?: continue
            val nextMid = scaledMidPoints.getOrNull(index) ?: continue
            val currentPoint = prevPt.scaledPoint
            val nextPoint = nextMid.scaledPoint
            // With three points every segment gets its own copy of controlBezier. Otherwise a
            // segment starting on a raw point past the first uses the entry before that point, the
            // point and the segment end, and one starting on a midpoint uses its start, its end
            // and the next entry unless it is the last; so both segments around a raw point use
            // the same mid, raw, mid triple, and segments starting on the first point get none.
            val curveBezier =
                if (isThreePoints) {
                    val ocb = controlBezier
                    if (ocb != null) {
                        CubicBezier(
                            ocb.start,
                            ocb.orgControl,
                            ocb.control1,
                            ocb.control2,
                            ocb.end
                        )
                    } else {
                        null
                    }
                } else if (prevPt.type == PointType.RAW_POINT) {
                    if (prevIndex > 0) {
                        // raw point, raw point
                        prevIndex--
                        val before =
                            scaledMidPoints.getOrNull(
                                max(0, prevIndex)
                            )
                        if (before != null) {
                            val prevScaledPoint = before.scaledPoint
                            CubicBezier(
                                prevScaledPoint,
                                currentPoint,
                                nextPoint
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    //  mid point, raw point
                    val after = if (index != maxIndex) {
                        scaledMidPoints.getOrNull(
                            min(maxIndex, index + 1)
                        )
                    } else {
                        null
                    }

                    if (after != null) {
                        val afterScaledPoint = after.scaledPoint
                        CubicBezier(
                            currentPoint,
                            nextPoint,
                            afterScaledPoint
                        )
                    } else {
                        null
                    }
                }
            // With a Bezier the bounds span the curve points nearest the two ends, otherwise the
            // two ends themselves, and both are then grown by halfStroke. Example: ends (0, 0) and
            // (10, 0) with halfStroke 2 give (−2, −2, 12, 2).
            val segmentBounds = if (curveBezier != null) {
                val endPoints = arrayListOf(
                    BezierUtils.nearestPoint(curveBezier, currentPoint.toPointF()),
                    BezierUtils.nearestPoint(curveBezier, nextPoint.toPointF())
                )
                var minX = Float.MAX_VALUE
                // The max starts at the most negative float so negative coordinates still count.
                var maxX = -Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                for (pointF in endPoints) {
                    if (minX > pointF.x) minX = pointF.x
                    if (maxX < pointF.x) maxX = pointF.x
                    if (minY > pointF.y) minY = pointF.y
                    if (maxY < pointF.y) maxY = pointF.y
                }
                RectF(minX, minY, maxX, maxY)
            } else {
                GeometryUtils.boundsOfPoints(arrayListOf(currentPoint, nextPoint))
            }
            segmentBounds.inset(-halfStroke, -halfStroke)
            segments.add(
                PathRegionSegment(
                    prevPt,
                    nextMid,
                    segmentBounds,
                    strokeScale,
                    curveBezier
                )
            )
        }

        return segments
    }

    /**
     * Makes a new shape with this shape's style from the raw points of a split run; the curves in
     * the pairs are not used. For a rotated shape the points arrive turned, as computeSegments
     * produced them, so they are turned back by −rotation about the centre of their bounds and
     * then shifted so the stored shape keeps the rotation.
     */
    fun buildShape(sequence: ArrayList<Pair<SplitPointInfo, CubicBezier?>>): DrawingShape {
        val shape = DrawingShape(AnnotationType.fromValue(type))
        shape.shapeType = shapeType
        shape.dashType = dashType
        shape.strokeColor = strokeColor
        shape.fillColor = fillColor
        shape.scale = scale
        shape.rotation = rotation
        shape.sides = sides
        val count = sequence.size
        val rot = rotation
        if (rot != 0.0) {
            var minX = Float.MAX_VALUE
            var maxX = Float.MIN_VALUE
            var minY = Float.MAX_VALUE
            var maxY = Float.MIN_VALUE
            for (i in 0 until count) {
                sequence.getOrNull(i)?.let { entry ->
                    val point = entry.first.rawPoint
                    if (minX > point.x) {
                        minX = point.x
                    }
                    if (maxX < point.x) {
                        maxX = point.x
                    }
                    if (minY > point.y) {
                        minY = point.y
                    }
                    if (maxY < point.y) {
                        maxY = point.y
                    }
                }
            }

            val selectionRect = RectF(minX, minY, maxX, maxY)
            val center = PointF(selectionRect.centerX(), selectionRect.centerY())
            val angleDegrees = (rot / Math.PI * 180.0).toFloat().toDouble()
            val inverseAngle = -angleDegrees
            val rotated = ArrayList<StrokePoint>()

            // Undo the rotation so the points are stored unrotated
            for (i in 0 until count) {
                sequence.getOrNull(i)?.let { entry ->
                    val point = entry.first.rawPoint
                    val coords =
                        floatArrayOf(point.toPointF().x, point.toPointF().y)
                    var rotatedPoint: PointF? = null
                    try {
                        val matrix = Matrix()
                        matrix.setRotate(inverseAngle.toFloat(), center.x, center.y)
                        matrix.mapPoints(coords)
                        rotatedPoint = PointF(coords[0], coords[1])
                    } catch (e: Exception) {
                        rotatedPoint = null
                    }

                    if (rotatedPoint != null) {
                        rotated.add(StrokePoint(rotatedPoint.x, rotatedPoint.y, point.width))
                    }
                }
            }

            // Unrotated points have a different bounds centre from the one used to unrotate them,
            // so turning them by the angle about their own centre, as the hit paths in
            // buildRegions do, would shift them. correction is that shift measured at the first
            // point; since the shift moves the centre along with the points, subtracting it puts
            // the first point back exactly where it was after the turn.
            val seedPoint = sequence.firstOrNull()?.first?.rawPoint
            val rotatedSeed = rotated.firstOrNull()
            val rotatedBounds = GeometryUtils.boundsOfPointList(rotated)
            val rotatedCenter = PointF(rotatedBounds.centerX(), rotatedBounds.centerY())
            var correction = PointF(0f, 0f)
            if (rotatedSeed != null && seedPoint != null) {
                val aligned = rotatedSeed.toPointF()
                val rotatedAligned = GeometryUtils.rotatePoint(aligned, rotatedCenter, angleDegrees)
                if (rotatedAligned != null) {
                    correction = PointF(rotatedAligned.x - seedPoint.x, rotatedAligned.y - seedPoint.y)
                }
            }

            for (point in rotated) {
                shape.points.add(
                    StrokePoint(
                        point.x - correction.x,
                        point.y - correction.y,
                        point.width
                    )
                )
            }
        } else {
            for (i in 0 until count) {
                sequence.getOrNull(i)?.let { entry ->
                    val point = entry.first.rawPoint
                    shape.points.add(
                        StrokePoint(
                            point.x,
                            point.y,
                            point.width
                        )
                    )
                }
            }
        }

        return shape
    }

    /**
     * Multiplies only the widths, never the positions. Factors at or below 1e-5 become 0.01, while
     * NaN, infinite or above 99999 are logged and ignored. Example: factor 0 turns width 3 into
     * 0.03.
     */
    fun scalePoints(factor: Float) {
        var size = factor
        if (size <= 1.0E-5f) {
            size = 0.01f
        }

        if (size.isNaN() || size.isInfinite() || size > 99999.0f) {
            Log.w("Wrong Scale", "in jfigure")
            return
        }

        for (point in points) {
            point.width = point.width * size
        }
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here; the caches are
     * not cleared.
     */
    fun setControlPointList(contolPoint: MutableList<PointF>) {
        controlPoints = contolPoint
    }

    /**
     * Clears the caches, then PathCodec decodes data into the existing points list.
     */
    fun setPointsFromData(data: String) {
        clearCache()
        PathCodec.decodePoints(data, points)
    }

    /**
     * Sets rather than accumulates. Example: offset 0.5 and delta 0.2 give 0.7, and a second call
     * with 0.3 gives 0.8, not 1.0.
     */
    fun addRotation(delta: Double) {
        val r = rotationOffset ?: 0.0
        rotation = r + delta
    }

    /**
     * Copies points, control points and scale into fresh objects; the copy starts with no cached
     * bounds or regions and builds its own on its first hitTest, and locked is not copied.
     */
    override fun copy(): Drawable2 {
        val result = DrawingShape(AnnotationType.fromValue(type))
        result.shapeType = shapeType
        result.dashType = dashType
        result.strokeColor = strokeColor
        result.fillColor = fillColor
        result.scale = PointData(scale.x, scale.y)
        result.sides = sides
        result.rotation = rotation
        result.rotationOffset = rotationOffset
        result.pathPoints = pathPoints
        for (pt in points) {
            result.points.add(
                StrokePoint(
                    pt.x,
                    pt.y,
                    pt.width
                )
            )
        }

        for (pt in controlPoints) {
            result.controlPoints.add(PointF(pt.x, pt.y))
        }

        return result
    }

    /**
     * Converts the points to page space with rotatePointInRect and the page's width/height ratio.
     * For the four box-based types the points are then turned back by −angle about their new
     * bounds centre and the angle is added to rotation instead, so the box stays upright; other
     * types keep their rotation and convert their control points the same way.
     */
    fun rescaleToPage(drawingRect: RectF, orgPageSize: SizeF, angle: Float) {
        val removeScale = angle
        if (shapeType == ShapeType.ellipse.value || shapeType == ShapeType.isoscelestriangle.value
            || shapeType == ShapeType.rectangle.value || shapeType == ShapeType.polygon.value
        ) {
            val inscaledPoints = ArrayList<StrokePoint>()
            for (point in points) {
                val rotatedPt = point.toPointF()
                val relativePt = GeometryUtils.rotatePointInRect(rotatedPt, drawingRect, removeScale)
                // Both coordinates use the same ratio. Example: a page 600 wide and 800 high gives
                // 0.75.
                val ratio = orgPageSize.width / orgPageSize.height
                inscaledPoints.add(StrokePoint(relativePt.x * ratio, relativePt.y * ratio, point.width))
            }

            val bounds = GeometryUtils.boundsOfPointList(inscaledPoints)
            val unrotatedPoints = ArrayList<StrokePoint>()
            for (scaledPoint in inscaledPoints) {
                var rotPt = scaledPoint.toPointF()
                val pivot = PointF(bounds.centerX(), bounds.centerY())
                // If the matrix throws, the point is kept unturned.
                rotPt = try {
                    val matrix = Matrix()
                    matrix.setRotate(-removeScale, pivot.x, pivot.y)
                    val coords = floatArrayOf(rotPt.x, rotPt.y)
                    matrix.mapPoints(coords)
                    PointF(coords[0], coords[1])
                } catch (e: Exception) {
                    null
                } ?: scaledPoint.toPointF()

                unrotatedPoints.add(StrokePoint(rotPt.x, rotPt.y, scaledPoint.width))
            }

            points.clear()
            points.addAll(unrotatedPoints)
            // rotation goes to degrees, gains angle, wraps at 360 and returns to radians. Example:
            // π/2 with angle 30 gives 120°, about 2.094 rad; 350° plus 30 gives 20°.
            rotation = (((rotation / Math.PI * 180.0).toFloat() + removeScale) % 360 * Math.PI / 180.0).toFloat().toDouble()
        } else {

            val pages = ArrayList<StrokePoint>()
            for (point in points) {
                val rotatedPt = GeometryUtils.rotatePointInRect(point.toPointF(), drawingRect, removeScale)
                val ratio = orgPageSize.width / orgPageSize.height
                pages.add(StrokePoint(rotatedPt.x * ratio, rotatedPt.y * ratio, point.width))
            }
            points.clear()
            points.addAll(pages)
            val pagePoint = ArrayList<PointF>()
            for (control in controlPoints) {
                // Control points are turned by the same angle used for the points.
                val rotatedCtrl = GeometryUtils.rotatePointInRect(PointF(control.x, control.y), drawingRect, removeScale)
                val ratio = orgPageSize.width / orgPageSize.height
                pagePoint.add(PointF(rotatedCtrl.x * ratio, rotatedCtrl.y * ratio))
            }
            controlPoints.clear()
            controlPoints.addAll(pagePoint)
        }
    }

    /**
     * Turns points and control points by angle degrees about the centre of rect, since
     * Matrix.setRotate takes degrees. Unlike rescaleToPage it leaves rotation and the caches
     * unchanged, and a point whose mapping throws is dropped.
     */
    fun rotateAround(angle: Double, rect: RectF) {
        val r = angle
        val rotPoints = ArrayList<StrokePoint>()
        for (point in points) {
            var rotPt: PointF? = point.toPointF()
            val pivot = PointF(rect.centerX(), rect.centerY())
            rotPt = try {
                val matrix = Matrix()
                matrix.setRotate(r.toFloat(), pivot.x, pivot.y)
                val coords = floatArrayOf(rotPt!!.x, rotPt.y)
                matrix.mapPoints(coords)
                PointF(coords[0], coords[1])
            } catch (e: Exception) {
                null
            } ?: continue
            rotPoints.add(StrokePoint(rotPt.x, rotPt.y, point.width))
        }
        points.clear()
        points.addAll(rotPoints)
        val rotCtrlPoints = ArrayList<PointF>()
        for (control in controlPoints) {
            var rotPt: PointF? = control
            val pivot = PointF(rect.centerX(), rect.centerY())
            rotPt = try {
                val matrix = Matrix()
                matrix.setRotate(r.toFloat(), pivot.x, pivot.y)
                val coords = floatArrayOf(rotPt!!.x, rotPt.y)
                matrix.mapPoints(coords)
                PointF(coords[0], coords[1])
            } catch (e: Exception) {
                null
            } ?: continue
            rotCtrlPoints.add(rotPt)
        }
        controlPoints.clear()
        controlPoints.addAll(rotCtrlPoints)
    }

    /**
     * Replaces the points with newPoints, all taking the old first point's width, or 0 if there
     * was none. For a curve the first and last new points become the ends and every point between
     * them a control point. Example: four new points give two points and two control points; an
     * empty list leaves the shape with no points.
     */
    fun replacePoints(newPoints: ArrayList<PointF>) {
        clearCache()
        val first = points.firstOrNull()
        val pointWidth = first?.width ?: 0.0f
        points.clear()
        val finalPoints = ArrayList<StrokePoint>()

        if (isCurve()) {
            val head = newPoints.firstOrNull() ?: return
            val tail = newPoints.lastOrNull() ?: return
            finalPoints.add(StrokePoint(head.x, head.y, pointWidth))
            finalPoints.add(StrokePoint(tail.x, tail.y, pointWidth))
            controlPoints.clear()
            if (newPoints.size > 2) {
                val reservedNewPoints =
                    newPoints.size - 1
                for (i in 1 until reservedNewPoints) {
                    controlPoints.add(newPoints[i])
                }
            }


        } else {
            for (pt in newPoints) {
                finalPoints.add(StrokePoint(pt.x, pt.y, pointWidth))
            }

        }

        points.addAll(finalPoints)
    }

    /**
     * Only sets the type; sides and the caches are not updated.
     */
    fun applyShapeType(newType: Int) {
        shapeType = newType
    }

    /**
     * Bounds of the points, or of the full curve list for curves, multiplied by factor with the
     * origin included. Example: bounds (1, 2, 5, 6) with factor 2 give (2, 4, 10, 12).
     */
    override fun getBounds(factor: Float): RectF {
        val sourcePoints = (if (isCurve()) curvePoints else null) ?: points
        val bounds = GeometryUtils.boundsOfPointList(sourcePoints)
        val left = bounds.left * factor
        val top = bounds.top * factor
        val width = bounds.width() * factor
        val height = bounds.height() * factor
        return RectF(left, top, width + left, height + top)
    }

    fun updateSides(value: Int?) {
        val current = shapeType
        sides = when {
            current == ShapeType.polygon.value -> value ?: defaultSideCount
            current == ShapeType.freeformpolygon.value -> points.size
            current == ShapeType.polyline.value || current == ShapeType.polylinecurve.value -> {
                if (points.size <= 0) {
                    return
                }
                points.size - 1
            }
            current == ShapeType.isoscelestriangle.value -> 3
            current == ShapeType.rectangle.value -> 4
            current == ShapeType.line.value -> 1
            current == ShapeType.ellipse.value || current == ShapeType.curve.value
                || current == ShapeType.arrow.value -> null
            else -> return
        }
    }

    /**
     * Keeps the given list itself, after clearing the caches.
     */
    fun setPoints(newPoints: ArrayList<StrokePoint>) {
        clearCache()
        points = newPoints
    }

    /**
     * Makes the next hitTest recompute bounds and regions; needed after any change to the points.
     */
    fun clearCache() {
        cachedBounds = null
        hitRegions = null
    }

    /**
     * For curves, moves the first control point by a quarter of how far an end point moved: the
     * second point if the first is unchanged, otherwise the first. shiftFirstControlPoint gets old
     * minus new and offsets by −0.25 of it. Example: the second point moving from (10, 0) to (18,
     * 0) shifts the control point by (2, 0). When the first point is unchanged both lists need two
     * entries; caches are not cleared.
     */
    fun updatePoints(newPoints: ArrayList<StrokePoint>) {
        if (isCurve()) {
            if (points[0].toPointF() == newPoints[0].toPointF()) {
                if (points[1].toPointF() != newPoints[1].toPointF()) {
                    var xd = 0.0f
                    var yd = 0.0f
                    if (points[1].x != newPoints[1].x) {
                        xd = points[1].x - newPoints[1].x
                    }

                    if (points[1].y != newPoints[1].y) {
                        yd = points[1].y - newPoints[1].y
                    }

                    shiftFirstControlPoint(SizeF(xd, yd))
                }
            } else {
                if (points[0].toPointF() != newPoints[0].toPointF()) {
                    var xd = 0.0f
                    var yd = 0.0f
                    if (points[0].x != newPoints[0].x) {
                        xd = points[0].x - newPoints[0].x
                    }

                    if (points[0].y != newPoints[0].y) {
                        yd = points[0].y - newPoints[0].y
                    }

                    shiftFirstControlPoint(SizeF(xd, yd))
                }
            }
        }

        points = newPoints
    }

    override fun hitTest(analysisPoint: PointF): Boolean {
        return points.contains(
            StrokePoint(
                analysisPoint.x,
                analysisPoint.y,
                analysisPoint.length()
            )
        )
    }

    /**
     * Only the first control point moves; with none nothing happens.
     */
    fun shiftFirstControlPoint(offset: SizeF) {
        if (!controlPoints.isEmpty()) {
            controlPoints[0].offset(-offset.width * 0.25f, -offset.height * 0.25f)
        }
    }

    /**
     * An out-of-range index is ignored but the caches are still cleared; the new point takes the
     * first point's width.
     */
    fun setPoint(index: Int, point: PointF) {
        if (points.size > index) {
            points[index] = StrokePoint(point.x, point.y, firstPointSize)
        }

        clearCache()
    }

    fun setControlPoint(index: Int, contolPoint: PointF) {
        if (controlPoints.size > index) {
            controlPoints[index] = contolPoint
        }

        clearCache()
    }

    /**
     * For a curve with no control points, returns a new one-entry list holding the midpoint of the
     * first and last point without storing it; in every other case returns the live controlPoints
     * list. Example: ends (0, 0) and (10, 4) give (5, 2).
     */
    fun curveControlPoints(): MutableList<PointF> {
        if (shapeType == ShapeType.curve.value) {
            if (controlPoints.isEmpty()) {
                val first = points.firstOrNull() ?: return controlPoints
                val last = points.lastOrNull() ?: return controlPoints
                val midPoints = ArrayList<PointF>()
                val prev = first.toPointF()
                val curr = last.toPointF()
                midPoints.add(PointF((prev.x + curr.x) / 2.0f, (prev.y + curr.y) / 2.0f))
                return midPoints
            }
        }

        return controlPoints
    }

    /**
     * Copies the entries into the existing list; the caches are left as they are.
     */
    fun replaceControlPoints(newPoints: ArrayList<PointF>) {
        controlPoints.clear()
        controlPoints.addAll(newPoints)
    }

    /**
     * Moves the points in place by (dx, dy); control points move only for curves.
     */
    override fun onDrag(dx: Float, dy: Float) {
        clearCache()
        for (pt in points) {
            pt.x = pt.x + dx
            pt.y = pt.y + dy
        }

        if (isCurve()) {
            for (pt in controlPoints) {
                pt.x = pt.x + dx
                pt.y = pt.y + dy
            }

        }
    }

    /**
     * Oval in the box from the first point to the last; null with fewer than two points.
     */
    fun createOvalPath(source: List<StrokePoint>): Path? {
        if (source.size > 1) {
            val first = source.firstOrNull()
            val last = source.lastOrNull()
            if (first != null && last != null) {
                val rect = RectF(
                    first.x,
                    first.y,
                    last.x - first.x + first.x,
                    last.y - first.y + first.y
                )
                val path = Path()
                path.addOval(rect, Path.Direction.CW)
                return path
            }
        }
        return null
    }

    /**
     * Same vertex layout as the polygon hit path, but without the mirror for upward drags: vertex
     * i sits at i × 2π / sides from straight up. Null for an empty list.
     */
    fun createPolygonPath(source: List<StrokePoint>): Path? {
        val first = source.getOrNull(0) ?: return null
        val last = source.lastOrNull() ?: return null
        val sideCount = sides ?: defaultSideCount
        val rx = abs(last.x - first.x) / 2f
        val ry = abs(last.y - first.y) / 2f
        val cx = (last.x + first.x) / 2f
        val cy = (last.y + first.y) / 2f
        val angle = (6.283185307179586 / sideCount).toFloat()
        val path = Path()
        for (i in 0 until sideCount) {
            if (i == 0) {
                val start = angle.toDouble() * i
                path.moveTo((cx - sin(start) * rx).toFloat(), (cy - cos(start) * ry).toFloat())
            }
            val step = angle.toDouble() * i
            path.lineTo((cx - sin(step) * rx).toFloat(), (cy - cos(step) * ry).toFloat())
        }
        path.close()
        return path
    }

    /**
     * Open path through every point in order; null with fewer than two points.
     */
    fun createPolylinePath(source: List<StrokePoint>): Path? {
        if (source.size > 1) {
            val path = Path()
            val first = source.firstOrNull()
            if (first != null) {
                path.moveTo(first.x, first.y)
                for (i in 1 until source.size) {
                    val point = source[i]
                    path.lineTo(point.x, point.y)
                }
            }
            return path
        }
        return null
    }

    /**
     * Rectangle with the first and last points as opposite corners; null with fewer than two
     * points.
     */
    fun createRectPath(source: List<StrokePoint>): Path? {
        if (source.size > 1) {
            val first = source.firstOrNull()
            val last = source.lastOrNull()
            if (first != null && last != null) {
                val rect = RectF(first.x, first.y, last.x, last.y)
                val path = Path()
                path.addRect(rect, Path.Direction.CW)
                return path
            }
        }
        return null
    }

    /**
     * Straight segment from the first point to the last, skipping any in between; null with fewer
     * than two points.
     */
    fun createLinePath(source: List<StrokePoint>): Path? {
        if (source.size > 1) {
            val first = source.firstOrNull()
            val last = source.lastOrNull()
            if (last != null && first != null) {
                val path = Path()
                path.moveTo(first.x, first.y)
                path.lineTo(last.x, last.y)
                return path
            }
        }
        return null
    }

    companion object {
        // Offsets each polygon vertex along the bisector of its two edge normals
        @JvmStatic
        fun offsetPolygon(offset: Float, x: ArrayList<Float>, y: ArrayList<Float>): ArrayList<PointF> {
            val size = x.size
            val minPolygon = ArrayList<PointF>()
            for (i in 0 until size) {
                // Indexes wrap, so vertex 0 takes the last vertex as its predecessor.
                val prev = (i + size - 1) % size
                val next = (i + 1) % size
                val edge1 = normalize(x[next] - x[i], y[next] - y[i])
                val normal1X = edge1.second
                val normal1Y = -edge1.first
                val edge2 = normalize(x[i] - x[prev], y[i] - y[prev])
                val normal2X = edge2.second
                val normal2Y = -edge2.first
                val ddx = normalize(normal1X + normal2X, normal1Y + normal2Y)
                val dx = ddx.first
                val dy = ddx.second
                // The shift is offset / sqrt((1 + n1·n2) / 2), which is offset divided by the
                // cosine of half the angle between the normals, so both neighbouring edges move by
                // the same distance. Example: a right-angle corner has n1·n2 = 0 and moves offset
                // × 1.414. Normals are the edge directions turned to (y, −x), so the side they
                // point to depends on vertex order.
                val length =
                    offset / Math.sqrt(((normal1Y * normal2Y + (normal1X * normal2X + 1)) / 2).toDouble()).toFloat()
                minPolygon.add(PointF(dx * length + x[i], length * dy + y[i]))
            }
            return minPolygon
        }

        @JvmStatic
        fun normalize(x: Float, y: Float): Pair<Float, Float> {
            val length = Math.sqrt((y * y + x * x).toDouble()).toFloat()
            return if (length != 0.0f) {
                Pair(x / length, y / length)
            } else {
                Pair(0.0f, 0.0f)
            }
        }

        @JvmStatic
        fun fourPointsAround(radius: Float, center: PointF): ArrayList<PointF> {
            return arrayListOf(
                PointF(center.x - radius, center.y),
                PointF(center.x + radius, center.y),
                PointF(center.x, center.y - radius),
                PointF(center.x, center.y + radius)
            )
        }

        @JvmStatic
        fun createArrowPath(points: ArrayList<StrokePoint>): Path? {
            val startPoint = points.getOrNull(0) ?: return null
            val endPoint = points.lastOrNull() ?: return null
            return GeometryUtils.createTrianglePath(
                startPoint.toPointF(),
                endPoint.toPointF()
            )
        }
    }

    // Accessor forms the writing fragment calls.

    @JvmName("shapeTypeNow")
    fun getShapeType(): Int = shapeType

    @JvmName("strokeColorNow")
    fun getStrokeColor(): Int = strokeColor

    @JvmName("pointsNow")
    fun getPoints(): MutableList<StrokePoint> = points

    @JvmName("curvePointsNow")
    fun getCurvePoints(): ArrayList<StrokePoint>? = curvePoints

    @JvmName("controlPointsNow")
    fun getControlPoints(): MutableList<PointF> = controlPoints

    /**
     * Plain assignment without clearing the caches, although fill decides between solid and ring
     * hit regions for closed shapes.
     */
    @JvmName("fillColorNow")
    fun setFillColor(color: Int) {
        fillColor = color
    }

    @JvmName("dashTypeNow")
    fun setDashType(type: Int) {
        dashType = type
    }

    /**
     * Bypasses updateSides, so any count is stored as given, and the caches are not cleared.
     */
    @JvmName("sidesNow")
    fun setSides(count: Int) {
        sides = count
    }

    /** The polygon's side count, if set. */
    fun sides(): Int? = sides

    @JvmName("hasSidesNow")
    fun hasSides(): Boolean = hasSides

    @JvmName("isLineLikeNow")
    fun isLineLike(): Boolean = isLineLike

    /** A straight line or arrow: two end points the user can drag. */
    fun isStraightLine(): Boolean = shapeType == ShapeType.line.value || shapeType == ShapeType.arrow.value

    /** The line's points, first to last. */
    fun linePoints(): List<StrokePoint> = points

    /** A locked shape keeps its size. */
    fun isResizeLocked(): Boolean = locked

    // Called by the writing fragment's group rotate: shapes with no angle of their own (lines,
    // arrows, curves, polylines) turn by their points when the group turns.

    /** Polylines and free-form polygons are turned point by point. */
    fun isRotatable(): Boolean = isPolylineType()

    /** Lines, arrows and curves ([isLineLike]). */
    fun isLine(): Boolean = isLineLike

    /**
     * Turns the points and control points by [matrix], the group's turn about its pivot, and
     * marks the shape edited. [frame], the group's frame after the turn, is not needed: the
     * bounds follow from the points.
     */
    fun applyRotation(matrix: Matrix, frame: RectF) {
        // One scratch array serves every point and control point. setPoints clears the caches,
        // while replaceControlPoints copies into the existing list; rotation is not changed, so
        // the turn lives entirely in the coordinates.
        val xy = FloatArray(2)
        setPoints(points.mapTo(ArrayList()) { p ->
            xy[0] = p.x
            xy[1] = p.y
            matrix.mapPoints(xy)
            StrokePoint(xy[0], xy[1], p.width)
        })
        replaceControlPoints(controlPoints.mapTo(ArrayList()) { c ->
            xy[0] = c.x
            xy[1] = c.y
            matrix.mapPoints(xy)
            PointF(xy[0], xy[1])
        })
        edited = true
    }
}
