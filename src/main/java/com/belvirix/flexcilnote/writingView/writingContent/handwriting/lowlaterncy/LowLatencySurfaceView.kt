/*
 * Feeds the current pen stroke to a LowLatencyRenderer as quadratic Bezier segments, so ink
 * appears before the page itself redraws. On each pen event drawLowLatency() takes the points from
 * a few before the renderer's pointCount onward and drops the segment if any point leaves the
 * drawing area or enters the clip area. It shifts them by the drawing offset, smooths them through
 * midpoints and submits one draw. updateDrawingArea() must run first to give the renderer its
 * area, offset and clip in view coordinates. The shared suppressDraw flag silences this view's own
 * drawing while the overlay is active, and releaseRenderer() and onDetachedFromWindow() hand it
 * back.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView

import app.draw.bezier.BezierQuad
import app.draw.bezier.ClearLinesAction
import app.draw.bezier.GlFbrDrawInfo

import app.drawing.DrawingObject
import app.drawing.SmoothPenBrush

import app.drawing2.StrokePoint

import app.settings.ConfigManager

import colors.ColorBlend

import kotlin.math.max

class LowLatencySurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    companion object {
        /**
         * Lives in the companion, so one flag covers every instance; set on each stroke draw and
         * area update, cleared on release and detach.
         */
        var suppressDraw: Boolean = false

        /** Whether this device can draw through the front-buffered renderer. */
        fun isSupported(): Boolean = SdkSupport.isAvailable

        fun isAvailable(): Boolean = SdkSupport.isAvailable

        /** Whether the overlay holds the newest strokes, so the views beneath skip drawing. */
        var isRendering: Boolean
            get() = suppressDraw
            set(value) { suppressDraw = value }
    }

    /** Set at pen-up: the overlay is to be cleared once the page has drawn the stroke. */
    var hidePending: Boolean = false

    /** Clears the overlay and lets the normal drawing show again. */
    fun hideSurface() {
        hidePending = false
        releaseRenderer()
    }

    /** The pen view's name for [drawLowLatency]. */
    fun drawStroke(penDrawer: DrawingObject, paint: Paint, curPoint: PointF, predicted: PointF?, time: Long) =
        drawLowLatency(penDrawer, paint, curPoint, predicted, time)

    /** The pen view's name for [updateDrawingArea]. */
    fun setOverlayBounds(drawingOffset: PointF, visibleInView: Rect, clipRect: Rect?) =
        updateDrawingArea(drawingOffset, visibleInView, clipRect)

    var renderer: LowLatencyRenderer? = null

    var disabled: Boolean = false

    object SdkSupport {
        var isAvailable: Boolean = false
            private set
            get() {
                if (field) {
                    return true
                }
                // Q is API 29; a true result is cached, while a false one is checked again on each
                // read.
                field = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                return field
            }
    }

    /**
     * Re-enables drawLowLatency() and lets onDraw() run again, even if the commit is skipped
     * because one is already pending.
     */
    fun releaseRenderer() {
        renderer?.requestRelease()
        disabled = false
        suppressDraw = false
    }

    /**
     * canvas is the offset from the last curve point to the predicted pen point, and fpsDelay goes
     * into the new GlFbrDrawInfo unchanged.
     */
    fun drawLowLatency(penDrawer: DrawingObject, paint: Paint, curPoint: PointF, canvas: PointF?, fpsDelay: Long) {
        if (disabled) {
            return
        }
        suppressDraw = true

        renderer?.let {
            // A locked drawer gets the overlay committed and cleared instead of a new frame.
            if (penDrawer.isDrawingLocked()) {
                it.requestRelease()
                return
            }

            val drawInfo = GlFbrDrawInfo(fpsDelay)
            val pointList = penDrawer.pathInfo.points
            // A point outside the drawing area or inside the clip area submits the draw info without curves
            run build@{
                val filteredList = mutableListOf<StrokePoint>()
                // Example: with pointCount 10 and 14 points, indices 6 to 13 are used; the overlap
                // re-draws a few points the page already has, so the curve joins smoothly.
                for (i in max(0, it.pointCount - 4)..pointList.lastIndex) {
                    // A bare return leaves drawLowLatency entirely, so nothing is submitted.
                    val point = pointList.getOrNull(i) ?: return
                    if (!it.drawingArea.contains(point.x, point.y)) {
                        return@build
                    }
                    it.clipRect?.let { rect ->
                        if (rect.contains(point.x, point.y)) {
                            return@build
                        }
                    }
                    filteredList.add(StrokePoint(point.x + it.drawingOffset.x, point.y + it.drawingOffset.y, point.width))
                }
                val bezierItems = mutableListOf<BezierQuad>()
                // Three points are the least that yield one curve; with fewer, this returns from
                // the whole method and submits nothing.
                if (filteredList.size < 3) {
                    return
                }
                var startPoint = filteredList[1]
                val c = ColorBlend.blend(penDrawer.pathInfo.strokeColor, ConfigManager.instance.colorMode)
                // Each segment runs from the midpoint of the previous pair, bends toward the
                // original point and ends at the next midpoint, so joined segments meet smoothly.
                var mid1 = StrokePoint((filteredList[0].x + filteredList[1].x) * 0.5f, (filteredList[0].y + filteredList[1].y) * 0.5f, (filteredList[0].width + filteredList[1].width) * 0.5f)
                val isSmoothPen = penDrawer is SmoothPenBrush
                // Example with points A, B, C, D: it adds a segment mid(A,B)–B–mid(B,C), then
                // mid(B,C)–C–D, with D's width reduced to 0.9 for the smooth pen or 0.95
                // otherwise.
                for (i in 2..filteredList.lastIndex) {
                    val endPoint = filteredList.getOrNull(i) ?: continue
                    val isNearEnd = i == filteredList.lastIndex
                    if (isNearEnd) {
                        val mid2 = StrokePoint(endPoint.x, endPoint.y, endPoint.width * if (isSmoothPen) 0.9f else 0.95f)
                        bezierItems.add(BezierQuad(mid1, startPoint, mid2))
                        // After the last point mid1 and startPoint are the same point, so the
                        // predicted tail below is a straight run from the stroke end.
                        mid1 = StrokePoint(mid2.x, mid2.y, mid2.width)
                        startPoint = StrokePoint(mid2.x, mid2.y, mid2.width)
                    }
                    else {
                        val mid2 = StrokePoint((startPoint.x + endPoint.x) * 0.5f, (startPoint.y + endPoint.y) * 0.5f, (startPoint.width + endPoint.width) * 0.5f)
                        bezierItems.add(BezierQuad(mid1, startPoint, mid2))
                        mid1 = StrokePoint(mid2.x, mid2.y, mid2.width)
                        startPoint = StrokePoint(endPoint.x, endPoint.y, endPoint.width)
                    }
                }

                canvas?.let { point ->
                    val lastWidth = startPoint.width * if (isSmoothPen) 0.66f else 0.9f
                    val shortWidth = StrokePoint(startPoint.x + point.x, startPoint.y + point.y, lastWidth)
                    bezierItems.add(BezierQuad(mid1, startPoint, shortWidth))
                }

                drawInfo.apply {
                    color = Color.valueOf(c)
                    for (item in bezierItems) {
                        points.add(item)
                    }
                }
            }

            it.submit(drawInfo)
        }
    }

    fun updateDrawingArea(drawingOffset: PointF, visibleInView: Rect, clipRect: Rect?) {
        suppressDraw = true
        // Screen-relative to view-relative position
        val parentLocation = Rect()
        getGlobalVisibleRect(parentLocation)
        // Shifts the caller's Rect objects in place from global coordinates to ones relative to
        // this view.
        visibleInView.offset(-parentLocation.left, -parentLocation.top)
        clipRect?.offset(-parentLocation.left, -parentLocation.top)

        renderer?.let {
            val area = RectF(visibleInView)
            val clip = if (clipRect != null) RectF(clipRect) else null
            if (SdkSupport.isAvailable) {
                it.drawingOffset = drawingOffset
                it.drawingArea = area
                it.clipRect = clip
                // Lets the next submit() through even if an earlier request never reached the
                // front-buffered callback.
                it.renderPending = false
            }
        }
    }

    override fun onDetachedFromWindow() {
        renderer?.let {
            if (SdkSupport.isAvailable) {
                val frontBuffered = it.frontBufferedRenderer
                if (frontBuffered != null) {
                    val clearLinesAction = ClearLinesAction(it)
                    // Pending strokes are dropped with the view; a second release is only logged,
                    // and later submits only log a warning.
                    frontBuffered.release(true, clearLinesAction)
                }
            }
        }
        // Resets the flag shared by all instances, so the normal drawing is no longer suppressed
        // once this view leaves the window.
        suppressDraw = false
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // While the overlay holds the stroke, both the view's own drawing and its foreground are
        // skipped.
        if (suppressDraw) {
            return
        }
        super.onDraw(canvas)
    }

    override fun onDrawForeground(canvas: Canvas) {
        if (suppressDraw) {
            return
        }
        super.onDrawForeground(canvas)
    }
}
