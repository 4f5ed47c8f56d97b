/*
 * Writes a straight-line shape into a PDF page as a line annotation, or flattens it onto the page
 * canvas when a Shape model object is attached. In the PDF case, the rectangle is the points'
 * bounds grown by half the stroke width. Only the first and last points become the line's
 * endpoints. Colour, width, round caps, blend mode and dash style are all set before close.
 */
package app.annotation

import android.graphics.Color
import annotation.Shape
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class LineAnnotation(type: Int, style: Int, strokeWidth: Float, color: Int, points: MutableList<StrokePoint>, rotation: Double): ShapeItem(type, style, strokeWidth, color, points, rotation) {

	override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
		documentRef ?: return
		val pageRef2 = pageRef ?: return

		info?.let { pageUnit ->
			(annotationRef?.get() as? Shape)?.let {
				drawFlattened(pageUnit, it)
				return
			}
		}

		// color
		val colorR = Color.red(color)
		val colorG = Color.green(color)
		val colorB = Color.blue(color)
		val colorA = Color.alpha(color)

		// width
		val width = strokeWidth

		// calc path rect
		val geo = GeometryUtils.boundsOfPointList(points)
		// A negative inset grows the bounds: width 4 widens each side by 2, so the stroke's full
		// thickness stays inside the rectangle.
		geo.inset(-width / 2f, -width / 2f)

		val pdfPage = pageRef2.get() as? PdfPage ?: return
		val pdfAnnot = pdfPage.createAnnot(PdfAnnotationSubTypes.LINE) ?: return

		val pdfRect2 = CoordinateConverter.convertViewRectToPdf(CoordinateConverter.rectFToRect(geo), pageInfo, viewBound)
		pdfRect2?.let { rect ->
			pdfAnnot.setRect(rect)
		}
		// The shape's type number is stored on the annotation alongside the standard line
		// properties.
		pdfAnnot.setNumberValue("BelvirixType", type.toFloat())
		pdfAnnot.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(colorR, colorG, colorB, colorA))
		pdfAnnot.setLineWidth(width)
		pdfAnnot.setLineCap(PdfLineCaps.ROUND)

		// The shared points list is only read here, so later calls see the same line.
		if (points.size >= 2) {
			// end point
			val endPt = points.last().let {
				CoordinateConverter.toPoint(it)
			}

			// start point
			val startPt = points.first().let {
				CoordinateConverter.toPoint(it)
			}

			val start = CoordinateConverter.toPdfPointF(startPt, pageInfo, viewBound)
			val end = CoordinateConverter.toPdfPointF(endPt, pageInfo, viewBound)

			// Middle points are ignored. If there are fewer than two points or either endpoint
			// fails to map, no line coordinates are set.
			if (start != null && end != null) {
				pdfAnnot.setLineCoordinates(start, end)
			}
		}

		pdfAnnot.setBlendMode(blendMode)

		AnnotationDashStyles.applyDashStyle(style, width, pdfAnnot)
		pdfAnnot.close()
	}
}
