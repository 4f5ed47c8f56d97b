package screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import android.util.SizeF
import kotlin.math.max
import kotlin.math.min

/**
 * A bitmap of the part of one page that is on screen, with what is drawn over the page (its
 * annotations, or a stroke being drawn). The canvas works in page coordinates at screen scale:
 * (0, 0) is the page's top-left corner, and origin is where the bitmap's top-left lies on the
 * page, so the bitmap is drawn at page position + origin.
 */
class ScreenCache(val originPageSize: SizeF) {
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null
        private set
    var origin = PointF()
        private set
    var size = Size(0, 0)
        private set
    /** Set when the content of an earlier cache was copied in; it already holds the highlights. */
    var drawn = false

    /** A finished render of the page area (PdfView's screen cache). */
    constructor(originPageSize: SizeF, bitmap: Bitmap?, origin: PointF, size: Size) : this(originPageSize) {
        this.bitmap = bitmap
        this.origin = PointF(origin.x, origin.y)
        this.size = size
        canvas = bitmap?.let { makeCanvas(it) }
    }

    /** Masking strokes are drawn on the same surface as everything else. */
    val maskingCanvas: Canvas? get() = visibleCanvas()

    /**
     * Allocates the bitmap for the part of the page (pageRect, in screen coordinates) that lies
     * on a screen of screenSize. False when no part of the page is on screen.
     */
    fun prepare(pageRect: RectF, screenSize: Size, config: Bitmap.Config): Boolean {
        val left = max(0f, pageRect.left)
        val top = max(0f, pageRect.top)
        val right = min(screenSize.width.toFloat(), pageRect.right)
        val bottom = min(screenSize.height.toFloat(), pageRect.bottom)
        val w = (right - left).toInt()
        val h = (bottom - top).toInt()
        if (w <= 0 || h <= 0) return false
        release()
        origin = PointF(left - pageRect.left, top - pageRect.top)
        size = Size(w, h)
        val bmp = Bitmap.createBitmap(w, h, config)
        bitmap = bmp
        canvas = makeCanvas(bmp)
        drawn = false
        return true
    }

    /** Like prepare, but keeps the bitmap when it already has the needed size. */
    fun ensureBitmap(pageRect: RectF, screenSize: Size, config: Bitmap.Config): Boolean {
        val current = bitmap
        if (current != null && !current.isRecycled) {
            val w = (min(screenSize.width.toFloat(), pageRect.right) - max(0f, pageRect.left)).toInt()
            val h = (min(screenSize.height.toFloat(), pageRect.bottom) - max(0f, pageRect.top)).toInt()
            if (w == size.width && h == size.height &&
                origin.x == max(0f, pageRect.left) - pageRect.left &&
                origin.y == max(0f, pageRect.top) - pageRect.top
            ) return true
        }
        return prepare(pageRect, screenSize, config)
    }

    private fun makeCanvas(bmp: Bitmap): Canvas = Canvas(bmp).apply { translate(-origin.x, -origin.y) }

    fun isCached(): Boolean = drawn

    /** The canvas while the bitmap can still be drawn on. */
    fun visibleCanvas(): Canvas? = if (bitmap?.isRecycled == false) canvas else null
    fun canvasOrNull(): Canvas? = visibleCanvas()
    fun drawingCanvas(): Canvas? = visibleCanvas()
    fun highlightCanvas(): Canvas? = visibleCanvas()

    /** Erases what was drawn, keeping the bitmap. */
    fun clear() {
        bitmap?.takeIf { !it.isRecycled }?.eraseColor(android.graphics.Color.TRANSPARENT)
        drawn = false
    }

    fun release() {
        bitmap?.recycle()
        bitmap = null
        canvas = null
    }

    fun recycle() = release()
}
