/*
 * Writes a freehand stroke into a PDF page as an ink annotation, or paints it onto a flattening
 * canvas instead. draw maps the stored view-space points into page space using the page info and
 * view bounds. It then fills in the annotation's rect, ink list, color and width. Finally it
 * builds a separate path object from the interpolated curve and appends it as the visible content.
 * Both the document and page references must be set before draw is called, or nothing is written.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint
import annotation.DrawingShape
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class InkShape(
    type: Int,
    lineStyle: Int,
    strokeWidth: Float,
    color: Int,
    fillColor: Int,
    points: List<StrokePoint>,
    scale: Double,
) : ShapeDrawing(type, lineStyle, strokeWidth, color, fillColor, points, scale) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val docRef = documentRef ?: return
        val pgRef = pageRef ?: return

        if (points.isEmpty()) {
            return
        }

        // When flattening, the shape goes through drawFlattened and no annotation is created. If
        // the referenced object is not a DrawingShape, draw falls through to the annotation path
        // below.
        if (flattenInfo != null) {
            val obj = shapeRef?.get()
            val drawingShape = if (obj is DrawingShape) obj else null
            if (drawingShape != null) {
                drawFlattened(flattenInfo!!, drawingShape)
                return
            }
        }

        // The stroke color is split into 0-255 channels, because the library's color type takes
        // them separately.
        val csV = strokeColor
        val red = Color.red(csV)
        val green = Color.green(csV)
        val blue = Color.blue(csV)
        val alpha = Color.alpha(csV)
        val sW = strokeWidth

        val boundCs = GeometryUtils.boundsOfPointList(points)
        // A negative inset grows the box by half the stroke width on each side, so the thick edge
        // stays inside the rect. For example, width 4 turns bounds (10,10,50,30) into (8,8,52,32).
        val inset = -sW / 2.0f
        boundCs.inset(inset, inset)

        val newAnnot = pgRef.get()?.createAnnot(PdfAnnotationSubTypes.INK)
        if (newAnnot != null) {
            // Points that cannot be mapped into page space are dropped, so the ink list can be
            // shorter than points.
            val annotPts = points.mapNotNullTo(mutableListOf<PointF>()) { pt ->
                val ptObj = Point(pt.x, pt.y)
                    .toPDFPoint(pageInfo, viewBound) ?: return@mapNotNullTo null
                PointF(ptObj.x, ptObj.y)
            }

            val ptList = mutableListOf(
                android.graphics.PointF(),
                android.graphics.PointF(),
                android.graphics.PointF()
            )
            ptList[0] = (points.getOrNull(1) ?: StrokePoint()).let { ptF ->
                android.graphics.PointF(ptF.x, ptF.y)
            }

            boundCs.toRect().toPDFRect(pageInfo, viewBound)?.let { newAnnot.setRect(it) }
            newAnnot.setNumberValue("BelvirixType", type.toFloat())
            // All mapped points go in as one single ink stroke.
            newAnnot.setInkList(mutableListOf(annotPts))
            newAnnot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(red, green, blue, alpha)
            )
            newAnnot.setLineWidth(sW)

            // A null or empty curve closes the annotation and returns early.
            val controlPts = GeometryUtils.interpolateCurve(points) ?: run {
                newAnnot.close()
                return
            }
            if (controlPts.isEmpty()) {
                newAnnot.close()
                return
            }

            // The path object is created at the first raw point, while the lines below start from
            // the first interpolated point.
            val firstPdfPoint = points[0].let { ptF ->
                Point(ptF.x, ptF.y).toPDFPoint(pageInfo, viewBound)
            }

            if (firstPdfPoint != null) {
                // Create path object
                val pathObj = docRef.get()?.createPathObject(firstPdfPoint)
                if (pathObj != null) {
                    pathObj.setStrokeColor(com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                    pathObj.setStrokeWidth(sW)
                    pathObj.setDrawMode(PdfFillModes.NONE, true)
                    pathObj.setLineCap(PdfLineCaps.ROUND)
                    pathObj.setLineJoin(PdfLineJoins.ROUND)

                    // controlPts was checked as non-empty just above, so this lookup always finds
                    // a point.
                    val firstCtrlPt = controlPts.firstOrNull() ?: return
                    val movePt = Point(firstCtrlPt.x, firstCtrlPt.y).toPDFPoint(pageInfo, viewBound)
                    if (movePt != null) {
                        pathObj.moveTo(movePt)

                        // Index 1 is read only when a second control point exists. The loop
                        // then starts at 1 too, so that point is drawn twice.
                        val secondCtrlPt = controlPts.getOrNull(1)?.let { ptF ->
                            Point(ptF.x, ptF.y).toPDFPoint(pageInfo, viewBound)
                        }
                        if (secondCtrlPt != null) {
                            pathObj.lineTo(secondCtrlPt)
                        }

                        var cIdx = 1
                        val ctrlPtsSize = controlPts.size
                        // A control point that fails conversion is skipped rather than ending the
                        // path, and the line joins its neighbours directly.
                        while (cIdx < ctrlPtsSize) {
                            val curIdx = cIdx
                            cIdx += 1

                            val ptF = controlPts[curIdx]
                            val ctrlPt = Point(ptF.x, ptF.y).toPDFPoint(pageInfo, viewBound) ?: continue
                            pathObj.lineTo(ctrlPt)
                        }
                    }

                    pathObj.setBlendMode(PdfBlendMode.NORMAL)
                    newAnnot.appendObject(pathObj)

                    // After the new path has been appended, the object at index 0 is removed and
                    // the annotation is tagged as a polyline curve.
                    newAnnot.removeObject(0)
                    newAnnot.setIntValue("BelvirixShapeType", ShapeType.polylinecurve.value)
                }
            }

            annotPts.clear()
            ptList.clear()

            // Apply dash style
            AnnotationDashStyles.applyDashStyle(lineStyle, sW, newAnnot)

            newAnnot.close()
        }
    }
}
