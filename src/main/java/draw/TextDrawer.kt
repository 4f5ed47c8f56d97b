/*
 * Measures and draws multi-line text boxes whose frame and font size are stored as fractions of
 * the page size. The font size comes from the page width at 0 or 180 degrees and from the height
 * at any other angle. measureTextBox and drawText both use the shared textPaint, and each sets its
 * text size before reading its font metrics. Drawing rotates the canvas about the frame centre and
 * can clip to the width of the widest line.
 */
package draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF
import annotation.TextBox
import app.control.FontManager
import app.control.ViewMetrics
import com.belvirix.androidpdfium.util.Size

object TextDrawer {
    
    /**
     * A single Paint shared across calls; drawText also changes its colour and alpha.
     */
    val textPaint = Paint().apply {
        isAntiAlias = true
        isLinearText = true
        strokeWidth = 1.0f
        style = Paint.Style.FILL
        FontManager.applyFallbackTypeface(this)
    }

    /**
     * Returns the widest line plus horizontal padding, and the block height plus vertical padding.
     * For example, a first font size of 0.02 on a page 600 wide at angle 0 gives text 12 px high.
     */
    fun measureTextBox(textInfo: TextBox, pageSize: Size, padding: Rect, normalizedAngle: Float): SizeF {
        val bounds = if (normalizedAngle == 0.0f || normalizedAngle == 180.0f) pageSize.width else pageSize.height
        val fSize = textInfo.getFirstFontSize() * bounds.toFloat()

        textPaint.textSize = fSize
        // Ascent is negative, so this is the ascent's size minus the descent.
        val fontHeight = -textPaint.fontMetrics.ascent - textPaint.fontMetrics.descent
        val rowHeight = (textPaint.fontMetricsInt.descent - textPaint.fontMetricsInt.ascent) * ViewMetrics.unitValue

        // With no lines the width stays at -1 before the padding is added.
        var maxWidth = -1.0f
        val lines = textInfo.getLines(false)
        for (txt in lines) {
            val w = textPaint.measureText(txt)
            if (maxWidth < w) {
                maxWidth = w
            }
        }
        
        // At least one row is counted, so an empty box still gets one row of height.
        val lineCount = maxOf(1, lines.size)
        val totalHeight = fontHeight + (rowHeight * lineCount)
        return SizeF(maxWidth + padding.left + padding.right, totalHeight + padding.top + padding.bottom)
    }

    fun measureTextWidth(textInfo: TextBox, pageSize: Size, normalizedAngle: Float): Float {
        return measureTextBox(textInfo, pageSize, Rect(0, 0, 0, 0), normalizedAngle).width
    }

    fun drawTextLines(paint: Paint, textInfo: TextBox, canvas: Canvas, pageSize: SizeF, isGhost: Boolean, normalizedAngle: Float) {
        val bounds = if (normalizedAngle == 0.0f || normalizedAngle == 180.0f) pageSize.width else pageSize.height
        val pdfPageWidth = pageSize.width
        val fSize = textInfo.getFirstFontSize() * bounds
        val rightPadding = pdfPageWidth * ViewMetrics.textPaddingRatio

        FontManager.applyFallbackTypeface(paint)
        paint.textSize = fSize
        paint.strokeWidth = 1.0f
        paint.style = Paint.Style.FILL
        paint.color = textInfo.getFirstStyle().getColorInt()
        paint.isAntiAlias = true
        paint.isLinearText = true

        val fontHeight = -paint.fontMetrics.ascent - paint.fontMetrics.descent
        val rowHeight = (paint.fontMetrics.descent - paint.fontMetrics.ascent) * ViewMetrics.unitValue

        // Both x and y are multiplied by the page width, so frame coordinates are in page-width
        // units. The first baseline is pushed down by fontHeight.
        val textX = (textInfo.frame.x.toFloat() * pdfPageWidth) + rightPadding
        var textY = (textInfo.frame.y.toFloat() * pdfPageWidth) + fontHeight

        canvas.save()
        // Rotation is stored in radians, so PI/2 becomes 90 degrees. It is applied about the frame
        // centre and undone by restore.
        val angle = (textInfo.rotation / Math.PI * 180.0f).toFloat()
        val frame = textInfo.frame.toRectF()
        val rAngleRect: RectF = RectF(frame.left * pdfPageWidth, frame.top * pdfPageWidth, frame.left * pdfPageWidth + frame.width() * pdfPageWidth, frame.top * pdfPageWidth + frame.height() * pdfPageWidth)
        canvas.rotate(angle, rAngleRect.centerX(), rAngleRect.centerY())

        // The ghost rows are drawn before clipRect, so this faint copy at alpha 48 is not clipped.
        if (isGhost) {
            // Faded copy drawn before the clip is applied
            var ghostY = textY
            for (row in textInfo.getLines(false)) {
                paint.alpha = 48
                canvas.drawText(row, 0, row.length, textX, ghostY, paint)
                ghostY += rowHeight
            }
        }

        // Every box is clipped except a fixedSize box that is not a ghost.
        var isClipping = !textInfo.fixedSize || isGhost

        if (isClipping) {
            var maxClippingWidth = 0f
            for (row in textInfo.getLines(false)) {
                val textWidth = paint.measureText(row)
                if (maxClippingWidth < textWidth) {
                    maxClippingWidth = textWidth
                }
            }

            val yOffsetFromBottom = 3.0f.toFloat() * ViewMetrics.density
            // updatedRect is the same object as rAngleRect. Its top is raised by 3 density units,
            // and its right edge is set to the widest row plus the padding.
            var updatedRect = rAngleRect
            updatedRect.top -= yOffsetFromBottom
            updatedRect.right = updatedRect.left + maxClippingWidth + rightPadding
            canvas.clipRect(updatedRect)
        }

        for (row in textInfo.getLines(false)) {
            // Alpha is reset to 255 because the ghost pass left it at 48.
            paint.alpha = 255
            canvas.drawText(row, 0, row.length, textX, textY, paint)
            textY += rowHeight
        }
        canvas.restore()
    }

    fun drawText(textInfo: TextBox, canvas: Canvas, pageSize: SizeF, normalizedAngle: Float) {
        drawTextLines(textPaint, textInfo, canvas, pageSize, false, normalizedAngle)
    }
}
