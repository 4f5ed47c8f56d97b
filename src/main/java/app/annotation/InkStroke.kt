/*
 * Writes a freehand stroke into a PDF page as an ink annotation, or hands it to drawFlattened when
 * a shape layer and a Shape annotation are both present. The stroke's view-space points go through
 * TransformationHelper into PDF space for the annotation rectangle, the ink list and the encoded
 * point metadata. The same points are then rebuilt as a path object and appended to the
 * annotation. For most strokes that path is a filled outline built from LinePathTool segments; for
 * a two-point stroke it is a stroked chain of cubic curves. Both paths get the same rotation
 * matrix about the rectangle's centre, and the annotation is closed last.
 */
package app.annotation

import android.graphics.Matrix
import android.graphics.RectF
import annotation.PathCodec
import annotation.Shape
import app.control.AnnotationDashStyles
import app.drawing.DrawingObject
import app.drawing.LinePathTool
import app.drawing.PathSegment
import app.drawing.SegmentType as PathSegmentType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing2.PointData
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils
import kotlin.math.cos
import kotlin.math.sin
import com.belvirix.androidpdfium.util.Color as PdfColor
import com.belvirix.androidpdfium.util.Matrix as PdfMatrix

/**
 * Ink stroke whose draw call needs documentRef and pageRef set beforehand; points are view
 * coordinates carrying a per-point width, and rotation is in radians, since draw passes it through
 * toDegrees.
 */
class InkStroke(
    type: Int,
    style: Int,
    strokeWidth: Float,
    color: Int,
    points: MutableList<StrokePoint>,
    rotation: Double
) : ShapeItem(type, style, strokeWidth, color, points, rotation) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentReference = documentRef ?: return
        val pageReference = pageRef ?: return
        // An empty point list creates no annotation at all; the later return on a failed
        // createAnnot is the only other exit that leaves the page untouched.
        if (this.points.size <= 0) {
            return
        }
        val s = this.shape
        if (s != null) {
            val shapeAnnot = annotationRef?.get() as? Shape
            if (shapeAnnot != null) {
                drawFlattened(s, shapeAnnot)
                return
            }
        }
        val colorIntVal = color
        // The colour int is unpacked as ARGB, so 0x80FF0000 gives r=255, g=0, b=0, a=128; masking
        // with 0xff keeps the alpha right even though the int is negative.
        val r = (colorIntVal shr 16) and 0xff
        val g = (colorIntVal shr 8) and 0xff
        val b = colorIntVal and 0xff
        val a = (colorIntVal shr 24) and 0xff
        val pdfColor = PdfColor(r, g, b, a)
        val strokeWidthPt = strokeWidth
        val radius = strokeWidthPt / 2.0f
        val boundsRect = GeometryUtils.boundingRect(this.points)
        val unrotatedBounds = RectF(boundsRect)
        val rotAngle = rotation

        if (rotAngle != 0.0) {
            val matrix = Matrix()
            // Rotating by the negative stroke angle about the box centre and then calling mapRect
            // gives the axis-aligned box that contains the rotated bounds.
            matrix.setRotate(-GeometryUtils.toDegrees(rotAngle), unrotatedBounds.centerX(), unrotatedBounds.centerY())
            matrix.mapRect(unrotatedBounds)
        }
        // A negative inset grows the box by half the stroke width on every side, so a width of 4
        // adds 2 units to each edge and the pen edges stay inside the rectangle.
        unrotatedBounds.inset(-radius, -radius)
        val annotation = pageReference.get()?.createAnnot(PdfAnnotationSubTypes.INK) ?: return

        val viewRect = Rect(
            unrotatedBounds.left,
            unrotatedBounds.top,
            unrotatedBounds.right,
            unrotatedBounds.bottom
        )
        val pdfRect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
        // If the rectangle cannot be converted, the annotation is still filled in, just without a
        // rectangle, and pdfRect being null also skips the path matrix further down.
        if (pdfRect != null) {
            annotation.setRect(pdfRect)
        }

        annotation.setNumberValue("BelvirixType", type.toFloat())
        annotation.setNumberValue("BelvirixRotate", rotAngle.toFloat())

        val savedRotationRad = pageInfo.savedRotation.value * Math.PI
        // The stroke angle is reversed and a quarter turn is added per savedRotation step; with
        // rotation 0 and savedRotation 0 this is 2π, which gives an identity matrix below.
        val reverseRotate = 2 * Math.PI - rotAngle + savedRotationRad / 2.0

        val newLocalPoints = mutableListOf<PointF>()
        val pdfStrokePoints = mutableListOf<StrokePoint>()

        // A point whose conversion returns null is dropped from both lists, so the ink list and
        // the encoded points can be shorter than the stroke.
        for (sp in this.points) {
            val ptPdfView = Point(sp.x, sp.y)
            val ptPdf = TransformationHelper.convertViewPointToPDFPoint(ptPdfView, pageInfo, viewBound)
            if (ptPdf != null) {
                newLocalPoints.add(PointF(ptPdf.x, ptPdf.y))
                pdfStrokePoints.add(StrokePoint(ptPdf.x, ptPdf.y, sp.width))
            }
        }

        annotation.setInkList(mutableListOf(newLocalPoints))

        // The encoded string stores the PDF-space points with their widths relative to origin
        // (0,0), next to the custom drawing-mode flag.
        val serializedPoints = PathCodec.encodePoints(PointData(0.0f, 0.0f), pdfStrokePoints)
        annotation.setStringValue("BelvirixSquareCapPoints", serializedPoints)
        annotation.setIntValue("BelvirixDrawingMode", PenType.highlighter_squre.value)
        annotation.setColor(PdfAnnotationColorTypes.Color, pdfColor)
        annotation.setLineWidth(strokeWidthPt)

         var drawingObject: PdfPathObject? = null
         val linePathTool = LinePathTool()
         
         // Turns view points into strip segments: a rectangle at the first point, a connector from
         // it to the first midpoint, then one curve per further point from the previous midpoint,
         // through the previous point, to the next midpoint.
         fun toStripDrawingPathKotlin(pointList: MutableList<StrokePoint>): MutableList<List<PathSegment>>? {
             if (pointList.isEmpty()) return null
             val firstPoint = pointList[0]
             // The first point's width is used for every segment, so per-point widths do not vary
             // the outline.
             val spWidth = firstPoint.width
             val segments = mutableListOf<List<PathSegment>>()
             
             var prev3rd = pointList.firstOrNull()?.toPointF() ?: android.graphics.PointF()
             var prev2nd = pointList.firstOrNull()?.toPointF() ?: android.graphics.PointF()
             
             pointList.forEachIndexed { index, p ->
                 val p3rd = p.toPointF()
                 val segment = when (index) {
                     0 -> linePathTool.rectSegments(spWidth, p3rd)
                     1 -> linePathTool.connectingSegments(spWidth, prev2nd, DrawingObject.midpoint(prev2nd, p3rd))
                     else -> linePathTool.curvedSegments(DrawingObject.midpoint(prev3rd, prev2nd), prev2nd, DrawingObject.midpoint(prev2nd, p3rd), spWidth)
                 }
                 segments.add(segment)
                 // Copies shift the two-point history window so each curve uses the two points
                 // before the current one.
                 prev3rd = android.graphics.PointF(prev2nd.x, prev2nd.y)
                 prev2nd = android.graphics.PointF(p3rd.x, p3rd.y)
             }
             return segments
         }

         val drawingPath = toStripDrawingPathKotlin(this.points)
         val firstPost = drawingPath?.firstOrNull()?.firstOrNull()
         
         // The outline path is used unless the stroke has exactly two points or the strip yields
         // no first segment; those cases fall through to the stroked curve branch.
         if (drawingPath != null && firstPost != null && this.points.size != 2) {
             val pdfPt = TransformationHelper.convertViewPointToPDFPoint(
                Point(firstPost.targetPoint.x, firstPost.targetPoint.y), pageInfo, viewBound
             )
             if (pdfPt != null) {
                 drawingObject = documentReference.get()?.createPathObject(pdfPt)
                 if (drawingObject != null) {
                     drawingObject.setFillColor(pdfColor)
                     // The strip segments describe the pen's outline, so the path is filled with
                     // the winding rule and has no stroke width.
                     drawingObject.setStrokeWidth(0f)
                     drawingObject.setDrawMode(PdfFillModes.WINDING, false)
                     drawingObject.setLineCap(PdfLineCaps.ROUND)
                     drawingObject.setLineJoin(PdfLineJoins.ROUND)

                     for (segments in drawingPath) {
                         for (post in segments) {
                             // Every target point is converted from view to PDF space on its own,
                             // and segment types other than these three add nothing.
                             when (post.segmentType) {
                                 PathSegmentType.Move -> {
                                     val target = TransformationHelper.convertViewPointToPDFPoint(Point(post.targetPoint.x, post.targetPoint.y), pageInfo, viewBound)
                                     if (target != null) drawingObject.moveTo(target)
                                 }
                                 PathSegmentType.LineTo -> {
                                     val target = TransformationHelper.convertViewPointToPDFPoint(Point(post.targetPoint.x, post.targetPoint.y), pageInfo, viewBound)
                                     if (target != null) drawingObject.lineTo(target)
                                 }
                                 PathSegmentType.BezierTo -> {
                                     val c1 = post.control1; val c2 = post.control2
                                     if (c1 != null && c2 != null) {
                                         BezierPathHelper.addBezier(drawingObject, pageInfo, viewBound, c1, c2, post.targetPoint)
                                     } else {
                                         val target = TransformationHelper.convertViewPointToPDFPoint(Point(post.targetPoint.x, post.targetPoint.y), pageInfo, viewBound)
                                         if (target != null) drawingObject.lineTo(target)
                                     }
                                 }
                                 else -> {}
                             }
                         }
                     }
                     
                     drawingObject.setBlendMode(blendMode)
                     
                     // Ma trận xoay quanh tâm của pdfRect
                     if (pdfRect != null) {
                        // The matrix rotates by reverseRotate about the PDF rectangle's centre
                        // (cx, cy), using e = cx(1−cos) + cy·sin and f = cy(1−cos) − cx·sin, so
                        // the centre stays fixed.
                        val saveRectX = (pdfRect.right + pdfRect.left) / 2.0
                        val saveRectY = (pdfRect.bottom + pdfRect.top) / 2.0
                        val cosAngle = cos(reverseRotate)
                        val sinAngle = sin(reverseRotate)
                        drawingObject.setMatrix(
                            PdfMatrix(
                                cosAngle.toFloat(), sinAngle.toFloat(), (-sinAngle).toFloat(), cosAngle.toFloat(),
                                (saveRectX * (1 - cosAngle) + saveRectY * sinAngle).toFloat(), 
                                (saveRectY * (1 - cosAngle) + saveRectX * (-sinAngle)).toFloat()
                            )
                        )
                     }

                     // The new path is appended before the object at index 0 is removed, so the
                     // new path stays at the end of the annotation's object list.
                     annotation.appendObject(drawingObject)
                     annotation.removeObject(0)
                 }
             }
         } else {
             // The first two points are taken off a copy of points, so the stroke's stored point
             // list keeps its length and a later draw or save sees every point.
             val points = this.points.toMutableList()
             // A three-point sliding window: the current curve start, the current control point,
             // and the next input point.
             val pointArray = mutableListOf(android.graphics.PointF(), android.graphics.PointF(), android.graphics.PointF())
             // Taking two points off the copy needs at least two points; whatever is left drives
             // one curve per point.
             pointArray[0] = CoordinateConverter.toPointF(points.removeAt(0))
             pointArray[1] = CoordinateConverter.toPointF(points.removeAt(0))
             val startPoint = CoordinateConverter.convertViewPointToPdf(
                CoordinateConverter.toPointFromPointF(pointArray[0]), pageInfo, viewBound
             )
             
             if (startPoint != null) {
                 drawingObject = documentReference.get()?.createPathObject(startPoint)
                 if (drawingObject != null) {
                     val pointAndPointFArray = fun(pt: android.graphics.PointF?): Point? {
                         if (pt == null) return null
                         return CoordinateConverter.convertViewPointToPdf(CoordinateConverter.toPointFromPointF(pt), pageInfo, viewBound)
                     }
                     drawingObject.setStrokeColor(PdfColor(r, g, b, a))
                     drawingObject.setStrokeWidth(strokeWidthPt)
                     // This path is stroked only, with square projecting caps and no fill, so its
                     // shape comes from the stroke width.
                     drawingObject.setDrawMode(PdfFillModes.NONE, true)
                     drawingObject.setLineCap(PdfLineCaps.PROJECTING_SQUARE)
                     drawingObject.setLineJoin(PdfLineJoins.ROUND)
                     
                     // With no points left after the first two, the path is a single straight line
                     // to the second point.
                     if (points.size == 0) {
                         pointAndPointFArray(pointArray[1])?.let { drawingObject.lineTo(it) }
                     } else if (points.size >= 1) {
                         for (p in points) {
                             pointArray[2] = android.graphics.PointF(p.x, p.y)
                             val xMid1: Float = pointArray[1].x
                             val yMid1: Float = pointArray[1].y
                             val xMid2: Float = (pointArray[1].x + pointArray[2].x) / 2.0f
                             val yMid2: Float = (pointArray[1].y + pointArray[2].y) / 2.0f
                             // Each quadratic piece from pointArray[0] with control pointArray[1]
                             // to the next midpoint becomes a cubic with controls two thirds of
                             // the way to that control; for example (0,0), (3,0), (3,6) gives
                             // c1=(2,0), c2=(3,1), end=(3,3).
                             val xControl1: Float = pointArray[0].x + (xMid1 - pointArray[0].x) * 2.0f / 3.0f
                             val yControl1: Float = pointArray[0].y + (yMid1 - pointArray[0].y) * 2.0f / 3.0f
                             val xControl2: Float = xMid2 + (xMid1 - xMid2) * 2.0f / 3.0f
                             val yControl2: Float = yMid2 + (yMid1 - yMid2) * 2.0f / 3.0f
                             val imgPoint0 = android.graphics.PointF(xControl1, yControl1)
                             val imgPoint1 = android.graphics.PointF(xControl2, yControl2)
                             val imgPoint3 = android.graphics.PointF(xMid2, yMid2)
                             
                             val pointAndPointF0 = pointAndPointFArray(imgPoint0)
                             val pointAndPointF1 = pointAndPointFArray(imgPoint1)
                             val pointAndPointF3 = pointAndPointFArray(imgPoint3)
                             
                             if (pointAndPointF0 != null && pointAndPointF1 != null && pointAndPointF3 != null) {
                                 drawingObject.bezierTo(pointAndPointF0, pointAndPointF1, pointAndPointF3)
                             }
                             
                             // The next curve starts at this midpoint, and the current input point
                             // becomes its control, which keeps the joins smooth.
                             pointArray[0] = android.graphics.PointF(xMid2, yMid2)
                             pointArray[1] = pointArray[2]
                         }
                     }
                     
                     drawingObject.setBlendMode(blendMode)
                     
                     // This is the same rotation about the rectangle centre as in the outline
                     // branch.
                     if (pdfRect != null) {
                        val saveRectX = (pdfRect.right + pdfRect.left) / 2.0
                        val saveRectY = (pdfRect.bottom + pdfRect.top) / 2.0
                        val cosAngle = cos(reverseRotate)
                        val sinAngle = sin(reverseRotate)
                        drawingObject.setMatrix(
                            PdfMatrix(
                                cosAngle.toFloat(), sinAngle.toFloat(), (-sinAngle).toFloat(), cosAngle.toFloat(),
                                (saveRectX * (1 - cosAngle) + saveRectY * sinAngle).toFloat(), 
                                (saveRectY * (1 - cosAngle) + saveRectX * (-sinAngle)).toFloat()
                            )
                        )
                     }
                     
                     annotation.appendObject(drawingObject)
                     annotation.removeObject(0)
                 }
             }
             pointArray.clear()
         }

         newLocalPoints.clear()
          // A solid line style is applied with the stroke width before closing, and the annotation
          // is not used after close.
          AnnotationDashStyles.applyDashStyle(LineStyle.LINE.value, strokeWidthPt, annotation)

         annotation.close()
    }
}
