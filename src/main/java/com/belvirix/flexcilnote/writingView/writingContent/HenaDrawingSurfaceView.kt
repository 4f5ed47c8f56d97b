/*
 * Draws a temporary overlay of pen or laser strokes above the page and lets it fade once input
 * stops. startStroke reads the tool mode from PenManager and the glow setting from ConfigManager.
 * It creates the offscreen drawingBitmap on first use, sets up the paints and passes the first
 * point to the BezierStrokeTool. continueStroke and updateStroke feed further points and re-arm a
 * delayed ViewActionRunnable on the main looper. onDraw composites cachedBitmap at overlayAlpha,
 * then either the drawing bitmap or the laser glow and dot. An externally assigned fadeAnimator
 * drives overlayAlpha through AnimationListener, while clearCanvas frees both bitmaps at once.
 */
package com.belvirix.flexcilnote.writingView.writingContent

import app.ui.actions.SwitchingRunnable
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.display.PresentationMode
import app.drawing.BezierStrokeTool
import app.writing.listeners.ViewActionRunnable
import app.control.ViewMetrics
import app.drawing.model.LineStyle
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import writing.pen.PenManager
import app.settings.ConfigManager
import kotlin.math.min

/**
 * Has only the two-argument constructor, so it is built by layout inflation or with attrs passed
 * as null.
 */
class HenaDrawingSurfaceView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var drawingCanvas: Canvas? = null
    /**
     * Offscreen RGBA_F16 bitmap that non-laser strokes are rendered into, with drawingCanvas
     * wrapping it. It is null until the first startStroke and again after clearCanvas or the end
     * of the fade.
     */
    private var drawingBitmap: Bitmap? = null
    /**
     * After each move or lift this refers to the same bitmap as drawingBitmap, so outside laser
     * mode onDraw draws that bitmap twice through strokePaint. Recycling either reference frees
     * the shared bitmap.
     */
    private var cachedBitmap: Bitmap? = null
    /**
     * Set only by startStroke and cleared only by clearCanvas; continueStroke and updateStroke
     * ignore input while it is false.
     */
    private var isDrawing = false
    /**
     * Assigned outside this class. startStroke pauses it if it is running and drops the reference,
     * so a new stroke interrupts a fade in progress.
     */
    var fadeAnimator: ValueAnimator? = null

    var isLaserMode = false
    private var isLaserGlow = false
    /**
     * False after startStroke and true after the first move. While it is true, drawContent no
     * longer draws the glow preview onto the view canvas.
     */
    private var isLaserIdle = false
    /**
     * Delay before the ViewActionRunnable runs: 800 ms in laser mode, 2000 ms otherwise.
     */
    private val fadeDelayNormal = 2000L
    val fadeDurationLong = 1200L
    private val fadeDelayLaser = 800L
    val fadeDurationShort = 600L

    /**
     * One renderer is reused for every stroke and configured once here. startStroke takes its
     * pathInfo.strokeColor for strokePaint.
     */
    private val strokeRenderer = BezierStrokeTool().apply {
        configure(
            ToolMode.toolMode_gesterPen,
            LineStyle.LINE.value,
            false,
            false,
            ShapeType.shape,
            ViewMetrics.gesturePenStrokeColor,
            ViewMetrics.handleSize
        )
        isSmooth = false
    }

    /**
     * startStroke reconfigures these paints for each stroke, and drawContent also overwrites
     * strokePaint's alpha when compositing bitmaps.
     */
    private val strokePaint    = Paint()
    private val glowPaint      = Paint()
    private val blurPaint      = Paint()
    private val laserOuterPaint = Paint()
    private val laserDotPaint  = Paint()

    /**
     * Alpha for the composited bitmaps. startStroke resets it to targetAlpha, and animator updates
     * change it during a fade.
     */
    private var overlayAlpha = ViewMetrics.alphaTranslucent
    var targetAlpha = ViewMetrics.alphaTranslucent
    /**
     * Replaced on each move or lift. The old handler's callbacks must be removed before it is
     * replaced, because removeCallbacksAndMessages clears only messages posted to the Handler it
     * is called on.
     */
    private var handler: Handler? = null
    private val laserPoint = PointF()

    /**
     * Draws in layers: the cached bitmap at overlayAlpha first, then the live content. In laser
     * mode the drawing bitmap itself is never blitted; the glow comes from previews and the dot
     * from laserPoint.
     */
    private fun drawContent(canvas: Canvas) {
        val bmp = cachedBitmap
        val paint = strokePaint

        // Recycled bitmaps are skipped, since AnimationListener and clearCanvas can recycle them
        // between frames.
        if (bmp != null && !bmp.isRecycled) {
            paint.alpha = overlayAlpha
            canvas.drawBitmap(bmp, 0f, 0f, paint)
        }

        val drawing = drawingBitmap
        if (drawing != null && !drawing.isRecycled) {
            if (isLaserMode) {
                // Draws blur, then glow, then the white core, so the widest and softest pass ends
                // up at the bottom.
                if (isLaserGlow && !isLaserIdle) {
                    strokeRenderer.drawPreview(canvas, blurPaint)
                    strokeRenderer.drawPreview(canvas, glowPaint)
                    strokeRenderer.drawPreview(canvas, strokePaint)
                }

                // The dot shows only without glow, and follows laserPoint as the pointer moves.
                if (!isLaserGlow) {
                    canvas.drawCircle(laserPoint.x, laserPoint.y, (ViewMetrics.density * 5f), laserOuterPaint)
                    canvas.drawCircle(laserPoint.x, laserPoint.y, (ViewMetrics.density * 4f), laserDotPaint)
                }
            } else {
                canvas.drawBitmap(drawingBitmap!!, 0f, 0f, paint)
            }
        }
    }

    /**
     * Does its work only when drawingBitmap exists; otherwise it just invalidates. Clearing
     * isDrawing makes later move and lift calls no-ops until the next startStroke.
     */
    public fun clearCanvas(log: String) {
        drawingBitmap?.let {
            drawingCanvas    = null
            it.recycle()
            drawingBitmap    = null
            cachedBitmap?.recycle()
            cachedBitmap     = null
            isDrawing     = false
        }
        invalidate()
    }

    public fun startStroke(pressure: Float, pt: PointF) {
        // Mode and glow are fixed per stroke here, so a settings change takes effect only at the
        // next pen-down.
        isLaserMode = PenManager.currentToolMode == ToolMode.toolMode_laser
        isLaserGlow = ConfigManager.laserSettings.isGlowEnabled() && isLaserMode

        // A laser stroke starts fully opaque and a pen stroke starts translucent. overlayAlpha
        // starts at that value, cancelling any partially faded alpha.
        targetAlpha = if (isLaserMode)
            ViewMetrics.alphaOpaque
        else
            ViewMetrics.alphaTranslucent
        overlayAlpha = targetAlpha

        if (drawingBitmap == null) {
            // Created at the view size current at this pen-down, and only if no bitmap exists yet.
            // createBitmap throws if width or height is zero, so this needs a laid-out view.
            drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGBA_F16)
            drawingCanvas = Canvas(drawingBitmap!!)
        }

        isLaserIdle = false
        isDrawing = true

        strokeRenderer.onPointerDown(pressure, pt)

        val strokeCol = strokeRenderer.pathInfo.strokeColor
        // Base stroke width. For example, with density 2 it is 5.6 px; glow and blur strokes are
        // 11.2 px wide, with blur radii of 11.2 and 22.4, and the white core is 3.64 px.
        val density = ViewMetrics.density * 2.8f
        val laserColor = ConfigManager.laserSettings.laserColor()

        strokePaint.apply {
            color       = strokeCol
            strokeCap   = Paint.Cap.ROUND
            strokeJoin  = Paint.Join.ROUND
            strokeWidth = density
            isAntiAlias = true
            style       = Paint.Style.STROKE
        }

        if (isLaserGlow) {
            // Each channel is raised by a quarter of alphaOpaque and capped at alphaOpaque, which
            // lightens the laser colour. If alphaOpaque were 255, the inset would be 63, so red
            // 220 becomes min(255, 283) = 255 and blue 40 becomes 103.
            val inset = (ViewMetrics.alphaOpaque * 0.25f).toInt()
            val tintStrength = 1.0f

            val r = min(ViewMetrics.alphaOpaque, inset + (Color.red(laserColor) * tintStrength).toInt())
            val g = min(ViewMetrics.alphaOpaque, inset + (Color.green(laserColor) * tintStrength).toInt())
            val b = min(ViewMetrics.alphaOpaque, inset + (Color.blue(laserColor) * tintStrength).toInt())

            glowPaint.apply {
                color       = Color.argb(ViewMetrics.alphaOpaque, r, g, b)
                strokeCap   = Paint.Cap.ROUND
                strokeJoin  = Paint.Join.ROUND
                strokeWidth = density * 2f
                isAntiAlias = true
                maskFilter  = BlurMaskFilter(density * 2f, BlurMaskFilter.Blur.SOLID)
                style       = Paint.Style.STROKE
            }

            blurPaint.apply {
                color       = Color.argb(ViewMetrics.backgroundAlpha, r, g, b)
                strokeCap   = Paint.Cap.ROUND
                strokeJoin  = Paint.Join.ROUND
                strokeWidth = density * 2f
                isAntiAlias = true
                maskFilter  = BlurMaskFilter(density * 4f, BlurMaskFilter.Blur.NORMAL)
                style       = Paint.Style.STROKE
            }

            // Opaque white gives a thin white core inside the coloured glow.
            strokePaint.color = Color.WHITE
            strokePaint.strokeWidth = density * 0.65f
        }

        // A running fade is paused rather than ended, so its end callback does not recycle the
        // bitmap the new stroke draws into. cachedBitmap is pointed at that bitmap so the earlier
        // ink stays visible.
        fadeAnimator?.takeIf { it.isRunning }?.let {
            it.pause()
            cachedBitmap = drawingBitmap
            fadeAnimator = null
        } ?: run { fadeAnimator = null }

        drawingCanvas?.let { dc ->
            if (isLaserMode) {
                laserPoint.set(pt.x, pt.y)
                laserOuterPaint.apply {
                    color       = laserColor
                    isAntiAlias = true
                    strokeWidth = ViewMetrics.density * 2f
                    style       = Paint.Style.STROKE
                    strokeJoin  = Paint.Join.ROUND
                    strokeCap   = Paint.Cap.ROUND
                }
                laserDotPaint.apply {
                    color       = Color.WHITE
                    alpha       = ViewMetrics.backgroundAlpha
                    isAntiAlias = true
                    style       = Paint.Style.FILL
                    strokeJoin  = Paint.Join.ROUND
                    strokeCap   = Paint.Cap.ROUND
                }

                laserPoint.set(pt.x, pt.y)
                // With glow on, the dot colours swap: a white ring around a laser-coloured centre
                // instead of a laser ring around a white centre.
                if (isLaserGlow) {
                    laserOuterPaint.color = Color.WHITE
                    laserDotPaint.color = laserColor
                }
            } else {
                strokeRenderer.drawPreview(dc, strokePaint)
            }
        }
        invalidate()
        // A new pen-down cancels any ViewActionRunnable still pending from the previous stroke.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Feeds a move point to the renderer. The delayed runnable is re-armed each time, so it runs
     * only after input has paused for the full delay.
     */
    fun continueStroke(pressure: Float, pt: PointF) {
        if (!isDrawing) return

        strokeRenderer.onPointerMove(pressure, pt)
        drawingCanvas?.let { dc ->
            if (isLaserMode) {
                laserPoint.set(pt.x, pt.y)
                // From the first move on, the glow is drawn into drawingCanvas and the renderer's
                // points are cleared, so each move renders only the newest segment.
                isLaserIdle = true
                if (isLaserGlow) {
                    strokeRenderer.drawPreview(drawingCanvas!!, blurPaint)
                    strokeRenderer.drawPreview(drawingCanvas!!, glowPaint)
                    strokeRenderer.drawPreview(drawingCanvas!!, strokePaint)
                    strokeRenderer.clearPoints()
                }
            } else {
                strokeRenderer.drawPreview(dc, strokePaint)
            }
        }

        invalidate()

        val delay = if (isLaserMode)
            fadeDelayLaser
        else
            fadeDelayNormal

        handler?.removeCallbacksAndMessages(null)
        cachedBitmap = drawingBitmap
        handler = Handler(Looper.getMainLooper()).also {
            it.postDelayed(
                ViewActionRunnable(5, this), delay
            )
        }
    }

    /**
     * Handles the lift point; penLoc is passed straight to the renderer. isDrawing stays true, and
     * the same delayed runnable is re-armed as in continueStroke.
     */
    public fun updateStroke(pressure: Float, pt: PointF, penLoc: PointF?) {
        if (!isDrawing) return

        strokeRenderer.onPointerUp(pressure, pt, penLoc)

        drawingCanvas?.let { dc ->
            if (isLaserMode) {
                laserPoint.set(pt.x, pt.y)
            } else {
                strokeRenderer.drawPreview(dc, strokePaint)
            }
        }

        invalidate()

        val delay = if (isLaserMode)
            fadeDelayLaser
        else
            fadeDelayNormal

        handler?.removeCallbacksAndMessages(null)
        cachedBitmap = drawingBitmap
        handler = Handler(Looper.getMainLooper()).also {
            it.postDelayed(
                ViewActionRunnable(5, this), delay
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawContent(canvas)
        if (ConfigManager.displaySettings.viewMode == PresentationMode.PRESENTATION.value) {
            val activity = context as? WritingViewActivity
        }
    }

    /**
     * Posted rather than run inline, so the runnable executes on the UI thread after the current
     * layout pass.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post (
              SwitchingRunnable(2, this)
            )
    }

    /**
     * Listens to fadeAnimator. animatedValue must be an Int, so the animator has to be built from
     * int values or the cast in onAnimationUpdate throws.
     */
    inner class AnimationListener : ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
            // A cancelled fade restores the target alpha but keeps both bitmaps.
            overlayAlpha = targetAlpha
        }

        override fun onAnimationEnd(animation: Animator) {
            // A completed fade frees the bitmaps; the next startStroke creates a fresh one.
            drawingCanvas = null
            cachedBitmap?.recycle(); cachedBitmap = null
            drawingBitmap?.recycle(); drawingBitmap = null
            overlayAlpha = targetAlpha
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationUpdate(animation: ValueAnimator) {
            overlayAlpha = animation.animatedValue as Int
            invalidate()
        }

    }

    // Names the writing fragment ends or drops the overlay stroke by.

    /** The pen lifted: the stroke gets its last point. */
    fun endStroke(pressure: Float, pt: PointF) = updateStroke(pressure, pt, null)

    /** Drops the stroke in progress (a mode change or page move interrupted it). */
    fun cancelDrawing(log: String) = clearCanvas(log)

    /**
     * Same effect as cancelDrawing; both simply call clearCanvas.
     */
    fun cancelCurrentStroke(log: String) = clearCanvas(log)

    /** The stroke was taken as a gesture and acted on, so its ink goes. */
    fun onGestureHandled(log: String) = clearCanvas(log)
}
