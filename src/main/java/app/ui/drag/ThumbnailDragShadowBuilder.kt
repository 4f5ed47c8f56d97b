/*
 * Builds the drag shadow for a page thumbnail. It scales the source bitmap to a size taken from
 * the navigation thumbnail width, keeping the bitmap's aspect ratio, and draws that scaled copy as
 * the shadow. onProvideShadowMetrics creates scaledBitmap, so it must run before onDrawShadow.
 */
package app.ui.drag

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import app.control.DrawingResources
import billing.SharedListHolder

class ThumbnailDragShadowBuilder(
    view: AnnotatedThumbnailImageView,
    val sourceBitmap: Bitmap,
    index: Int
) : View.DragShadowBuilder(view) {

    val shadowPaint: Paint = Paint()
    var scaledBitmap: Bitmap? = null

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        SharedListHolder.items
        val ratio = sourceBitmap.width.toFloat() / sourceBitmap.height.toFloat()
        // Square bitmaps count as portrait, so they take the thumbnail width for both sides.
        val isLandscape = sourceBitmap.width > sourceBitmap.height
        DrawingResources.bitmap
        // Portrait thumbnails keep the thumbnail width; landscape ones take 1.2x of it as height.
        val w = if (isLandscape) {
            (DrawingResources.navigationPdfThumbWidth * 1.2f).toInt().let { it * ratio }.toInt()
        } else {
            DrawingResources.navigationPdfThumbWidth.toInt()
        }
        // With a thumbnail width of 100, a 200x100 source (ratio 2) gives h 120 and w 240. A
        // 100x200 source (ratio 0.5) gives w 100 and h 200.
        val h = if (isLandscape) {
            (DrawingResources.navigationPdfThumbWidth * 1.2f).toInt()
        } else {
            (DrawingResources.navigationPdfThumbWidth * 1.0f).toInt().let { it / ratio }.toInt()
        }
        shadowPaint.isAntiAlias = true
        scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaledBitmap!!)
        canvas.drawBitmap(
            sourceBitmap,
            Rect(0, 0, sourceBitmap.width, sourceBitmap.height),
            Rect(0, 0, w, h),
            shadowPaint
        )
        outShadowSize.set(w, h)
        // The finger holds the shadow at its centre.
        outShadowTouchPoint.set(w / 2, h / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        shadowPaint.isAntiAlias = true
        // Draws the copy prepared in onProvideShadowMetrics at the shadow's origin, unscaled.
        canvas.drawBitmap(scaledBitmap!!, 0.0f, 0.0f, shadowPaint)
    }
}
