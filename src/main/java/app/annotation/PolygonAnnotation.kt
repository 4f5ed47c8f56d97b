/*
 * Writes a polygon-type shape into a PDF page as a POLYGON annotation. Like the line shape, draw
 * needs document and page references, and it hands off to ShapeDrawing.drawFlattened when a base
 * shape and a DrawingShape annotation already exist. A free-form polygon uses the stroke points as
 * given and closes the ring. Other shape types generate an outline from the first and last points
 * with GeometryUtils.ellipsePoints, then rotate it by `rotate` about the centre of the original
 * bounds. The padded bounds become the annotation rect, and frame, rotation, type and shape type
 * go into custom keys. Each vertex is converted to PDF space, and when the fill is not fully
 * transparent a filled path object is appended per vertex before the vertices and dash style are
 * set.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import annotation.DrawingShape
import app.control.AnnotationDashStyles
import app.drawing2.PageRect
import app.drawing2.StrokePoint
import app.drawing.model.ShapeType
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils
import kotlin.math.sqrt

class PolygonAnnotation(type: Int, lineStyle: Int, strokeWidth: Float, colorInt: Int, fillColorInt: Int, points: MutableList<StrokePoint>, id: Int?, shapeType: Int, timestamp: Double) : ShapeDrawing(type, lineStyle, strokeWidth, colorInt, fillColorInt, points, id, shapeType, timestamp) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = this.documentRef ?: return
        val pageRef = this.pageRef ?: return
        // An existing shape annotation is updated in place instead of creating a new one
        if (baseShape != null) {
            val annot = annotationRef?.get() as? DrawingShape
            if (annot != null) {
                ShapeDrawing.drawFlattened(baseShape!!, annot)
                return
            }
        }
        var red = Color.red(colorInt)
        var green = Color.green(colorInt)
        var blue = Color.blue(colorInt)
        var alpha = Color.alpha(colorInt)

        var red1 = Color.red(fillColorInt)
        var green1 = Color.green(fillColorInt)
        var blue1 = Color.blue(fillColorInt)
        var alpha1 = Color.alpha(fillColorInt)

        var r = rotate
        // Padding is thickness/√2 when rotated and thickness/2 otherwise; for example, thickness 4
        // pads about 2.83 rotated and 2 unrotated.
        var rootValue = if (r != 0.0) sqrt(2.0).toFloat() else 2f
        var thickness = strokeWidth

        var bound = GeometryUtils.boundsOfPointList(points)
        // The frame is taken from the unrotated bounds before any rotation widens them, and is
        // later stored under "BelvirixFrame".
        var frameBound = GeometryUtils.divideRect(bound, pageInfo.width)
        var frameBoundStr = PageRect(frameBound).toFrameString()

        // The centre of the original bounds is the pivot used for rotation below.
        var centralPoint = PointF(bound.centerX(), bound.centerY())

        val page = pageRef.get() ?: return
        var annot = page.createAnnot(PdfAnnotationSubTypes.POLYGON);
        annot?.let {
            var shapeType = this.shapeType

            var points = ArrayList<PointF>()
            // Appending the first point again closes the ring, so three stroke points yield four
            // vertices.
            if (shapeType == ShapeType.freeformpolygon.value) {
                points.addAll(this.points.map { it -> PointF(it.x, it.y) })
                if (this.points.isNotEmpty()) {
                    var p = this.points.firstOrNull()?.toPointF()
                    // The isNotEmpty check guarantees firstOrNull returns a point here.
                    points.add(p!!)
                }
            } else {
                // Missing start or end points fall back to the origin.
                var startPoint = this.points.firstOrNull()?.toPointF()
                if (startPoint == null) startPoint = PointF()
                var endPoint = this.points.lastOrNull()?.toPointF()
                if (endPoint == null) endPoint = PointF()
                // The id, or 5 when it is null, is passed as the first argument to ellipsePoints.
                points.addAll(GeometryUtils.ellipsePoints(id ?: 5, startPoint, endPoint))
                if (r != 0.0) {
                    // `rotate` holds radians, but Matrix.setRotate takes degrees.
                    var degree = GeometryUtils.radiansToDegrees(r)
                    var points1 = ArrayList<PointF>()
                    for (p in points) {
                        val array = floatArrayOf(p.x, p.y)
                        // If mapping throws, the unrotated point is kept in its place.
                        val rotated = try {
                            val m = Matrix()
                            m.setRotate(degree.toFloat(), centralPoint.x, centralPoint.y)
                            m.mapPoints(array)
                            PointF(array[0], array[1])
                        } catch (e: Exception) {
                            null
                        }
                        points1.add(rotated ?: p)
                    }
                    points.clear()
                    points.addAll(points1)
                    // The bounds are replaced so the rect covers the rotated outline; the
                    // free-form branch never rotates.
                    bound = GeometryUtils.rotatedBounds(r, bound)
                }
            }
            // The padding applies to both branches, and rootValue still follows `rotate` for
            // free-form polygons.
            bound.inset(-thickness / rootValue, -thickness / rootValue)

            var rect = Rect(bound.left, bound.top, bound.right, bound.bottom)
            // A null conversion leaves the annotation without a rect.
            var transformRect = TransformationHelper.convertViewRectToPDFRect(rect, pageInfo, viewBound)
            transformRect?.let {
                annot.setRect(it);
            }

            if (!frameBoundStr.isNullOrEmpty()) {
                annot.setStringValue("BelvirixFrame", frameBoundStr)
            }
            annot.setNumberValue("BelvirixRotate", r.toFloat());

            annot.setNumberValue("BelvirixType", type);
            var color = com.belvirix.androidpdfium.util.Color(red, green, blue, alpha)
            annot.setColor(PdfAnnotationColorTypes.Color, color);
            // A fill alpha of 0 means no interior colour and, below, no path objects, so the
            // polygon is stroke-only.
            if (alpha1 != 0) {
                annot.setColor(PdfAnnotationColorTypes.InteriorColor, com.belvirix.androidpdfium.util.Color(red1, green1, blue1, alpha1))
            }

            annot.setLineWidth(thickness);
            annot.setLineJoin(PdfLineJoins.ROUND);
            annot.setBlendMode(PdfBlendMode.NORMAL);
            annot.setIntValue("BelvirixShapeType", shapeType);

            // Vertices keep their order; any point whose conversion returns null is dropped from
            // the list.
            var points2 = ArrayList<com.belvirix.androidpdfium.util.PointF>()
            points.forEach {
                var p = Point(it.x, it.y)
                var tp = TransformationHelper.convertViewPointToPDFPoint(p, pageInfo, viewBound)
                tp?.let {
                    points2.add(com.belvirix.androidpdfium.util.PointF(it.x, it.y))
                    if (alpha1 != 0) {
                        // return@forEach skips only this point's path object when the document is
                        // gone; its vertex has already been added.
                        val doc = documentRef.get() ?: return@forEach
                        // A path object is created at every converted vertex and filled with the
                        // winding rule.
                        var pathObj = doc.createPathObject(it)
                        pathObj?.let {
                            var c = com.belvirix.androidpdfium.util.Color(red1, green1, blue1, alpha1)
                            pathObj.setStrokeColor(color)
                            pathObj.setFillColor(c)
                            pathObj.setDrawMode(PdfFillModes.WINDING, true)
                            annot.appendObject(pathObj)
                        }
                    }
                }
            }

            // Vertices are set after the loop so that every converted point is included.
            annot.setVertices(points2.toList())
            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annot);
            // Closing comes after the dash style and all other properties are applied.
            annot.close()
        }

    }
}
