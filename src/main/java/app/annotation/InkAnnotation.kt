/*
 * Writes a freehand ink stroke for one page. When drawingInfo is set and annotationRef resolves to
 * a Shape, drawFlattened draws the stroke onto it. Otherwise an ink annotation is created with a
 * rect from the points' bounds, the converted points as its ink list, the color, the width and the
 * type number. A path object is then built from the same points. Each step is smoothed with a
 * midpoint quadratic curve written as a cubic, and places where the stroke turns back sharply
 * become straight lines. The dash style is applied last, just before the annotation is closed.
 */
package app.annotation

import android.graphics.Color
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import geometry.GeometryUtils
import annotation.Shape
import kotlin.math.PI
import kotlin.math.cos

class InkAnnotation(
    type: Int,
    style: Int,
    strokeWidth: Float,
    color: Int,
    points: MutableList<StrokePoint>,
    rotation: Double,
) : ShapeItem(type, style, strokeWidth, color, points, rotation) {

    /**
     * Together with cosStraightAngle, this bounds the cosine range that counts as a sharp reversal
     * of direction in the path loop below.
     */
    private val cosSmoothAngle: Double = cos(2.2689280275926285) // 130 degrees
    private val cosStraightAngle: Double = cos(PI) // 180 degrees

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val docRef = documentRef?:return
        val pgRef = pageRef?:return

        // An empty stroke writes nothing; this also keeps removeAt(0) below from failing on an
        // empty copy.
        if (points.size <= 0)
            return

        if (drawingInfo != null) {
            val shape = annotationRef?.get() as? Shape
            if (shape != null) {
                drawFlattened(drawingInfo!!, shape)
                return
            }
        }

        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val a = Color.alpha(color)
        val lineWidth = strokeWidth

        // The bounds grow by half the line width on each side, so the rect covers the stroke's
        // thickness; for example, width 4 moves each edge out by 2.
        val bounds = GeometryUtils.boundsOfPointList(this.points)
        bounds.inset(-lineWidth / 2.0f, -lineWidth / 2.0f)

        pgRef.get()?.let { page ->
            val annot = page.createAnnot(PdfAnnotationSubTypes.INK)
            if (annot != null) {
                val points = mutableListOf<PointF>()
                for (point in this.points) {
                    val point = Point(point.x,point.y)
                    // Points that fail to convert are dropped from the ink list, so it can be
                    // shorter than this.points.
                    TransformationHelper.convertViewPointToPDFPoint(point, pageInfo, viewBound)?.let {
                        points.add(PointF(it.x, it.y))
                    }
                }

                // beziers holds, in order, the start of the current curve, the previous stroke
                // point used as control, and the incoming point.
                val beziers: MutableList<android.graphics.PointF> = mutableListOf(
                    android.graphics.PointF(),
                    android.graphics.PointF(),
                    android.graphics.PointF())
                // The first two stroke points are taken from a copy, so this.points keeps its full
                // length across draws; a single point is used for both.
                val remaining = this.points.toMutableList()
                beziers[0] = remaining.removeAt(0).toPointF()
                beziers[1] = (remaining.removeFirstOrNull() ?: this.points[0]).toPointF()

                val convertRect = bounds.rectFToRect().convertViewRectToPdf(pageInfo, viewBound)
                if (convertRect != null) {
                    annot.setRect(convertRect)
                }
                // The shape type is stored on the annotation as a number under a custom key.
                annot.setNumberValue("BelvirixType", type.toFloat())

                val pt = beziers[0].toPointFromPointF()
                annot.setInkList(mutableListOf(points))
                annot.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(r, g, b, a))
                annot.setLineWidth(lineWidth)

                docRef.get()?.let { doc ->
                    val startPt = pt.convertViewPointToPdf(pageInfo, viewBound)

                    if (startPt != null) {
                        doc.createPathObject(startPt)?.let { obj ->
                            obj.setStrokeColor(com.belvirix.androidpdfium.util.Color(r, g, b, a))
                            obj.setStrokeWidth(lineWidth)
                            obj.setDrawMode(PdfFillModes.NONE, true)
                            obj.setLineCap(PdfLineCaps.ROUND)
                            obj.setLineJoin(PdfLineJoins.ROUND)

                            // With one or two stroke points, the path is a single straight line to
                            // beziers[1]; with one point, it ends where it starts.
                            if (remaining.size == 0) {
                                val p3 = beziers[1].toPointFromPointF()
                                val p3Pdf = p3.convertViewPointToPdf(pageInfo, viewBound)
                                if (p3Pdf != null)
                                    obj.lineTo(p3Pdf)
                            } else if (remaining.size >= 1) {
                                // Each step draws from beziers[0] to the midpoint of the previous
                                // and incoming points, with the previous point as the quadratic
                                // control. Consecutive curves therefore meet at midpoints, and the
                                // stroke points after the first act only as controls.
                                for (p3 in remaining) {
                                    beziers[2] = android.graphics.PointF(p3.x, p3.y)
                                    val bz0 = beziers[0]
                                    val bz2 = beziers[1];
                                    val bz4 =
                                        android.graphics.PointF(
                                            0.5f * (beziers[1].x + beziers[2].x),
                                            0.5f * (beziers[1].y + beziers[2].y)
                                        );

                                    // quadratic-to-cubic control points
                                    val b1 = android.graphics.PointF(
                                        (bz2.x - bz0.x) * 2f / 3f + bz0.x,
                                        (bz2.y - bz0.y) * 2f / 3f + bz0.y
                                    );
                                    // Each cubic control lies two thirds of the way from an end
                                    // point toward the quadratic control. Example: bz0 (0, 0), bz2
                                    // (30, 0) and an incoming point (30, 30) give bz4 (30, 15), b1
                                    // (20, 0) and b2 (30, 5).
                                    val b2 = android.graphics.PointF(
                                        (bz2.x - bz4.x) * 2f / 3f + bz4.x,
                                        (bz2.y - bz4.y) * 2f / 3f + bz4.y
                                    );

                                    val b1Pt = b1.toPointFromPointF()
                                    val b2Pt = b2.toPointFromPointF()
                                    val b4Pt = bz4.toPointFromPointF()
                                    val b1_pdf = b1Pt.convertViewPointToPdf(pageInfo, viewBound)
                                    val b2_pdf = b2Pt.convertViewPointToPdf(pageInfo, viewBound)
                                    val b4_pdf = b4Pt.convertViewPointToPdf(pageInfo, viewBound)

                                    // d1 runs into the control point and d2 runs out of it, so the
                                    // dot product of their unit vectors is the cosine of the turn.
                                    // In the example above, d1 (30, 0) and d2 (0, 15) give 0, a
                                    // right-angle turn, which is drawn as a curve.
                                    val d1 = android.graphics.PointF(bz2.x - bz0.x, bz2.y - bz0.y)
                                    val d2 = android.graphics.PointF(bz4.x - bz2.x, bz4.y - bz2.y)
                                    val angleCos = GeometryUtils.dotProduct(
                                        GeometryUtils.normalizeVector(d1),
                                        GeometryUtils.normalizeVector(d2)
                                    )

                                    // A cosine between cosStraightAngle and cosSmoothAngle means
                                    // the direction reverses by 130 to 180 degrees. Such a corner
                                    // is drawn as two straight lines, through b1 to the midpoint,
                                    // instead of a curve.
                                    if (cosStraightAngle <= angleCos && angleCos <= cosSmoothAngle) {
                                        if (b1_pdf != null) {
                                            obj.lineTo(b1_pdf)
                                        }
                                        if (b4_pdf != null) {
                                            obj.lineTo(b4_pdf)
                                        }
                                    } else {
                                        // If any of the three points fails to convert, this
                                        // segment is left out, but the loop still advances.
                                        if (b1_pdf != null && b2_pdf != null && b4_pdf != null)
                                            obj.bezierTo(b1_pdf, b2_pdf, b4_pdf)
                                    }

                                    // The midpoint becomes the next start and the incoming point
                                    // the next control, so successive curves join end to end.
                                    beziers[0] = bz4
                                    beziers[1] = beziers[2]
                                }
                            }
                            obj.setBlendMode(blendMode)
                            annot.appendObject(obj)
                            annot.removeObject(0)
                        }
                    }
                }

                points.clear()
                beziers.clear()

                // The dash style is applied after the path object is attached, and close then
                // writes the annotation.
                AnnotationDashStyles.applyDashStyle(style, lineWidth, annot)
                annot.close()
            }
        }
    }
}
