/*
 * Holds the common state of stroke-based shape annotations (type, line style, color, points,
 * stroke width and rotation), plus a blend mode derived from type and color. Subclasses call
 * drawFlattened from draw when a flatten canvas is available. It redraws a JDrawing onto that
 * canvas instead of creating a PDF annotation.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.SizeF
import app.control.isGray
import app.control.isOpaque
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle
import app.drawing2.StrokePoint
import app.jdrawing.JDrawing
import app.pagestore.PageModel.AnnotationDrawer
import com.belvirix.androidpdfium.PdfBlendMode

abstract class ShapeItem(
    type: Int,
    style: Int,
    strokeWidth: Float,
    color: Int,
    points: MutableList<StrokePoint>,
    rotation: Double
) : AnnotationBase() {
    /**
     * These defaults are always overwritten by the init block with the constructor arguments.
     */
    var type: Int = AnnotationType.drawingBallPen.value
    var style: Int = LineStyle.LINE.value
    var color: Int = Color.argb(255, 0, 0, 0)
    var points: MutableList<StrokePoint> = mutableListOf()
    val strokeWidth: Float = strokeWidth
    val rotation: Double = rotation

    init {
        this.type = type
        this.style = style
        this.color = color
        this.points = points
    }

    /**
     * Only highlighters blend. An opaque color paints normally, a gray one uses LIGHTEN and any
     * other color DARKEN; every other type uses NORMAL.
     */
    val blendMode: PdfBlendMode
        get() {
            return if (this.type == AnnotationType.drawingHighlighter.value) {
                when {
                    this.color.isOpaque -> PdfBlendMode.NORMAL
                    this.color.isGray -> PdfBlendMode.LIGHTEN
                    else -> PdfBlendMode.DARKEN
                }
            } else {
                PdfBlendMode.NORMAL
            }
        }

    companion object {
        @JvmStatic
        fun drawFlattened(
            flattenCanvasDrawingInfo: FlattenCanvasDrawingInfo,
            jDrawing: JDrawing
        ) {
            val canvas = flattenCanvasDrawingInfo.canvas
            val mediaBox = flattenCanvasDrawingInfo.mediaBox

            if (jDrawing.isHighlighter()) {
                val paint = Paint()
                // On the canvas, a gray highlighter uses SRC_OVER and any other color DARKEN,
                // chosen from the JDrawing's strokeColor.
                paint.xfermode = if (jDrawing.strokeColor.isGray) PorterDuffXfermode(PorterDuff.Mode.SRC_OVER) else PorterDuffXfermode(
                    PorterDuff.Mode.DARKEN)
                // Both branches draw a new JDrawing built from the given one together with the
                // media box width and height and a false flag.
                AnnotationDrawer.drawHighlightInfo(
                    JDrawing(jDrawing, SizeF(mediaBox.width().toFloat(), mediaBox.height().toFloat()), false),
                    canvas = canvas,
                    paint = paint,
                    color = jDrawing.strokeColor,
                )
            } else {
                AnnotationDrawer.drawPathInfo(
                    JDrawing(jDrawing, SizeF(mediaBox.width().toFloat(), mediaBox.height().toFloat()), false),
                    canvas = canvas,
                )
            }
        }
    }


}
