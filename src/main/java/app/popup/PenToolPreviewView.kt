/*
 * Image button that stores a pen's index, category, dash type, pixel width and color, and renders
 * a tinted icon for it. setPenAppearance picks two bitmaps from DrawingResources by category. It
 * fills a bitmap with the pen color, keeps only the part covered by the front bitmap, then draws
 * the other bitmap unchanged on top. Click listeners read the stored fields back.
 */
package app.popup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.appcompat.widget.AppCompatImageView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle

class PenToolPreviewView(context: Context) :
    AppCompatImageView(context, null) {
    var penStrokeColor: Int = Color.argb(1.0f, 0f, 0f, 0f)
        private set
    var penStrokeWidth: Float = 0f
        private set
    var pentoolIndex: Int = 0
        private set
    var type: AnnotationType = AnnotationType.annotationBallPen
        private set
    var dashType: Int = LineStyle.LINE.value
        private set

    fun setPenAppearance(pentoolIndex: Int, type: AnnotationType, dashType: Int, maxWidth: Float, color: Int) {
        this.pentoolIndex = pentoolIndex
        this.type = type
        this.dashType = dashType
        // Width is stored in pixels: width 4.0 at density 2.0 becomes 8.0.
        penStrokeWidth = maxWidth * ViewMetrics.density
        penStrokeColor = color

        val isBallPen = type == AnnotationType.annotationBallPen
        val isMasking = type == AnnotationType.annotationMasking
        // In each category, frontBitmap gives the tinted shape and maskBitmap is drawn over it
        // untouched.
        val maskBitmap: Bitmap?
        val frontBitmap: Bitmap?
        if (isMasking) {
            maskBitmap = DrawingResources.textPopupMasking1Bitmap
            frontBitmap = DrawingResources.textPopupMasking2Bitmap
        } else if (isBallPen) {
            maskBitmap = DrawingResources.textPopupUnderline2Bitmap
            frontBitmap = DrawingResources.textPopupUnderline1Bitmap
        } else {
            maskBitmap = DrawingResources.textPopupHighlight1Bitmap
            frontBitmap = DrawingResources.textPopupHighlight2Bitmap
        }

        // With no front bitmap the view falls back to a plain background color, but the fields
        // above are still set.
        if (frontBitmap == null) {
            setBackgroundColor(color)
            return
        }

        val width = frontBitmap.width
        val height = frontBitmap.height

        val previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(previewBitmap)

        val paint = Paint()

        // Opaque white goes down first, so a translucent pen color ends up blended over white.
        canvas.drawColor(Color.argb(1.0f, 1.0f, 1.0f, 1.0f))
        canvas.drawColor(color)

        val finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val finalCanvas = Canvas(finalBitmap)

        paint.isAntiAlias = true

        finalCanvas.drawBitmap(previewBitmap, 0f, 0f, paint)
        // DST_IN keeps the color only where the front bitmap has alpha, scaled by that alpha.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        finalCanvas.drawBitmap(frontBitmap, 0f, 0f, paint)
        // The xfermode is cleared so that the overlay is drawn normally.
        paint.xfermode = null
        maskBitmap?.let { finalCanvas.drawBitmap(it, 0f, 0f, paint) }

        setImageBitmap(finalBitmap)
    }
}
