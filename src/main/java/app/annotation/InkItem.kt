/*
 * Writes a stroked ink item either through drawFlattened onto a canvas or as an INK annotation on
 * a PDF page. For the annotation, the point list is bounded and padded by half the stroke width to
 * form the rectangle, converted from view to PDF coordinates. The points are then stored twice: as
 * a closed ink list and as a round-capped path object appended to the annotation. Color, width,
 * blend mode, dash style and type all come from the inherited ShapeItem fields, and closing the
 * annotation is the final step.
 */
package app.annotation

import android.graphics.Color
import annotation.Shape
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Color as PdfColor
import com.belvirix.androidpdfium.util.Point as PdfPoint
import com.belvirix.androidpdfium.util.PointF as PdfPointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class InkItem (type: Int, style: Int, strokeWidth: Float, color: Int, points: MutableList<StrokePoint>, rotation: Double): ShapeItem(type, style, strokeWidth, color, points, rotation) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = this.documentRef ?: return
        val pageRef = this.pageRef ?: return
				
				val canvasDrawingInfo = this.canvasInfo
				if(canvasDrawingInfo != null){
					val annotation = this.annotationRef?.get()

					// When canvas info is set and the linked annotation is a Shape, drawing goes
					// to drawFlattened and no PDF annotation is created.
					if(annotation is Shape){
						drawFlattened(canvasDrawingInfo, annotation)
						return
					}
				}
				

        // The ARGB color int is split once and reused for both the annotation color and the path
        // stroke color.
        val red = Color.red(this.color)
        val green = Color.green(this.color)
        val blue = Color.blue(this.color)
        val alpha = Color.alpha(this.color)

        val frame = GeometryUtils.boundsOfPointList(this.points)
        // A negative inset grows the bounds by half the stroke width on every side: x from 10 to
        // 50 with width 4 becomes 8 to 52.
        val inset = -this.strokeWidth / 2.0f
        frame.inset(inset, inset)

        val page = pageRef.get() ?: return

        val annotation = page.createAnnot(PdfAnnotationSubTypes.INK)
        if (annotation != null) {
            val viewRect = Rect(frame.left, frame.top, frame.right, frame.bottom)
            val pdfRect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
            if (pdfRect != null) {
                annotation.setRect(pdfRect)
            }
            // The item's type is stored as a custom numeric entry on the annotation.
            annotation.setNumberValue("BelvirixType", this.type)

            val inkListPoints = mutableListOf<PdfPointF>()
            var firstPoint: PdfPointF? = null
            // Points whose conversion returns null are skipped, and firstPoint is the first point
            // that converted.
            for (item in this.points) {
                val viewPoint = PdfPoint(item.x, item.y)
                val pdfViewPoint = TransformationHelper.convertViewPointToPDFPoint(viewPoint, pageInfo, viewBound)

                if (pdfViewPoint != null) {
                    inkListPoints.add(PdfPointF(pdfViewPoint.x, pdfViewPoint.y))
                    if(firstPoint == null){
                        firstPoint = PdfPointF(pdfViewPoint.x, pdfViewPoint.y)
                    }
                }
            }
				
					// Repeating the first point closes the ink loop: A, B, C becomes A, B, C, A.
					if(firstPoint != null) {
						inkListPoints.add(firstPoint)
					}

            // All points form a single stroke in the ink list.
            annotation.setInkList(mutableListOf(inkListPoints))
            annotation.setColor(PdfAnnotationColorTypes.Color, PdfColor(red, green, blue, alpha))
            annotation.setLineWidth(this.strokeWidth)
					
					// Draw the stroke as a path object appended to the annotation
					
					if(this.points.size > 0){
						// The path begins at the first point of the item's list.
						val item = this.points[0]
						val firstPointViewPoint = PdfPoint(item.x, item.y)
						val firstPointPdfPoint = TransformationHelper.convertViewPointToPDFPoint(firstPointViewPoint, pageInfo, viewBound)
						
						if (firstPointPdfPoint != null) {
							// The path starts at points[0] converted to PDF space; if that
							// conversion or path creation fails, no path object is added.
							val pathObject = documentRef.get()?.createPathObject(firstPointPdfPoint)
							
							if(pathObject != null) {
								pathObject.setStrokeColor(PdfColor(red, green, blue, alpha))
								pathObject.setStrokeWidth(this.strokeWidth)
								// The path is stroked only, with no fill.
								pathObject.setDrawMode(PdfFillModes.NONE, true)
								pathObject.setLineCap(PdfLineCaps.ROUND)
								pathObject.setLineJoin(PdfLineJoins.ROUND)
								
								
								
								// drop(1) skips the start point already given to createPathObject.
								for (item in this.points.drop(1)) {
									val viewPoint = PdfPoint(item.x, item.y)
									val pdfViewPoint = TransformationHelper.convertViewPointToPDFPoint(viewPoint, pageInfo, viewBound)
					
									if (pdfViewPoint != null) {
										pathObject.lineTo(pdfViewPoint)
									}
								}
								
								pathObject.setBlendMode(this.blendMode)
								
								// closePath joins the last point back to the start, matching the
								// repeated first point in the ink list.
								pathObject.closePath()
								
								// The path is appended before the object at index 0 is removed, so
								// this order must be kept.
								annotation.appendObject(pathObject)
								
								// Remove the annotation's first object
								annotation.removeObject(0)
								
								
								
							}
						}
					}
							
            inkListPoints.clear()
						// The dash pattern depends on both the style and the stroke width, and is
						// applied before the annotation is closed.
						AnnotationDashStyles.applyDashStyle(this.style, this.strokeWidth, annotation)
				
            annotation.close()
        }
    }
}
