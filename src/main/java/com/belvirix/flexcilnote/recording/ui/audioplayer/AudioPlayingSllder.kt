/*
 * Draws a horizontal seek bar spanning the whole AudioPlayer.playlist. It shows a grey track, a
 * dot at each boundary between recordings, a coloured part up to the handle, and a rounded handle
 * with the elapsed time inside it. sliderPosition is a fraction of the playlist's total length,
 * where the length is the sum of lastModified over all entries, and setting it redraws the view. A
 * drag moves the handle continuously, but sliderListener is told only on release. isDragging stays
 * true until a posted reset after release or cancel.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.audio.AudioPlayer
import app.control.DrawingResources
import app.control.ViewMetrics
import app.restore.TimeFormatter
import com.belvirix.flexcilnote.edu.R

class AudioPlayingSllder(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface AudioSliderListener {
        fun onSliderChanged(position: Float)
    }

    private val trackColor: Int = Color.argb(204, 67, 67, 67)
    private val handleColor: Int = Color.argb(255, 255, 255, 255)
    private val handleCornerRadius: Float = ViewMetrics.density * 2.5f
    var sliderListener: AudioSliderListener? = null
    /**
     * Every assignment redraws the view. No clamping happens here; only setSliderPositionFromX
     * limits the value to 0..1.
     */
    var sliderPosition: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val linePaint: Paint = Paint()
    private val dotPaint: Paint = Paint()
    private val textPaint: Paint = Paint()
    private val stopDotSize: Float = 8f * ViewMetrics.density
    private val handleWidth: Float = 36f * ViewMetrics.density
    private val handleHeight: Float = 5f * ViewMetrics.density

    private val textBaselineY: Float

    /**
     * Set on down and move. After up or cancel it is cleared through post, so code running before
     * that posted action still sees true.
     */
    var isDragging: Boolean = false

    init {
        linePaint.apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL_AND_STROKE
            color = trackColor
            strokeWidth = 5f * ViewMetrics.density
        }

        dotPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = Color.DKGRAY
            strokeWidth = 1f * ViewMetrics.density
        }

        textPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.BLACK
            strokeWidth = 1f * ViewMetrics.density
        }

        textPaint.textSize = DrawingResources.audioControlHandleFontSize

        // Baseline that centres the time text vertically inside the handle
        val contentHeight = Math.max(10f, textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent)
        val maxTextHeight = (handleHeight * 2)
        val extraSpace = maxTextHeight - contentHeight
        textBaselineY = (extraSpace / 2f) - textPaint.fontMetrics.ascent
    }

    /**
     * With lengths 60000 and 30000 at position 0.5, the elapsed value is 45000 before formatting.
     * A null playlist gives 0.
     */
    private fun getCurrentTimeString(): String {
        var totalLength = 0.0
        for (audioContainer in AudioPlayer.playlist ?: listOf()) {
            totalLength += audioContainer.lastModified
        }

        val currentLength = totalLength * sliderPosition
        val ms = currentLength.toLong()

        return TimeFormatter.formatDuration(ms)
    }

    /**
     * The track is inset from each side by one sixth of the handle width.
     */
    private fun getHandleLineStartingPt(): Float {
        return handleWidth / 6f
    }

    /**
     * The handle centre runs from inset + w/2 at position 0 to width - inset - w/2 at position 1.
     * For example, with width 400, a handle 36 wide and an inset of 6, the travel is 352, and
     * position 0.5 puts the centre at 6 + 18 + 176 = 200.
     */
    private fun getSliderHandlerRect(): RectF {
        val w2 = handleWidth / 2f
        val midY = height / 2f
        val centerX = getHandleLineStartingPt() + w2 +
                (width - handleWidth - 2f * getHandleLineStartingPt()) * sliderPosition

        val left = centerX - w2
        val top = midY - handleHeight
        val right = centerX + w2
        val bottom = midY + handleHeight

        return RectF(left, top, right, bottom)
    }

    /**
     * Returns running totals as fractions of the whole. For example, lengths 60000 and 30000 give
     * about 0.667 and 1.0. A zero total is replaced by 1, so all ratios become 0 instead of
     * dividing by zero.
     */
    private fun getTimeStopRatioList(): List<Float> {
        val audioPlayList = AudioPlayer.playlist ?: listOf()
        var totalLength = 0.0
        val resultList = mutableListOf<Double>()

        for (audioContainer in audioPlayList) {
            totalLength += audioContainer.lastModified
            resultList.add(totalLength)
        }

        if (totalLength == 0.0) {
            totalLength = 1.0
        }

        val result = resultList.map { (it / totalLength).toFloat() }

        return result
    }

    fun setSliderPositionFromX(x: Float) {
        // The x is mapped onto the travel of the handle centre; a travel of zero or less before
        // layout is treated as 1 to avoid division by zero; the result is clamped to 0..1.
        val inset = getHandleLineStartingPt()
        val travel = (width - handleWidth - 2f * inset).takeIf { it > 0f } ?: 1f
        // Continuing the width 400 example, x = 200 gives (200 - 6 - 18) / 352 = 0.5.
        sliderPosition = ((x - inset - handleWidth / 2f) / travel)
            .coerceAtMost(1f)
            .coerceAtLeast(0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerHandleRect = getSliderHandlerRect()

        val startingPt = getHandleLineStartingPt()

        val timeStopRatioList = getTimeStopRatioList()

        val centerY = height / 2f

        linePaint.color = trackColor
        // The grey track is drawn first across the full inset width; the progress line and handle
        // are then painted over it.
        canvas.drawLine(startingPt, centerY, width - startingPt, centerY, linePaint)

        val dotRad = stopDotSize / 2f
        // The last ratio marks the end of the playlist, so dots are drawn only at the inner
        // boundaries.
        timeStopRatioList.indices.forEach { i ->
            if (i != timeStopRatioList.lastIndex) {
                timeStopRatioList.getOrNull(i)?.let { sliderRatio ->
                    val dotX = startingPt + sliderRatio * (width - startingPt * 2f)
                    val rect = RectF(dotX - dotRad, centerY - dotRad, dotX + dotRad, centerY + dotRad)
                    canvas.drawOval(rect, dotPaint)
                }
            }
        }

        val linePaintColor = context.resources?.getColor(
            R.color.color_setting_button_control_primary,
            null
        ) ?: DrawingResources.defaultBlueArgb
        linePaint.color = linePaintColor
        // The coloured progress line stops at the handle's left edge.
        canvas.drawLine(startingPt, centerY, centerHandleRect.left, centerY, linePaint)

        linePaint.color = handleColor
        canvas.drawRoundRect(centerHandleRect, handleCornerRadius, handleCornerRadius, linePaint)

        val currentTimeString = getCurrentTimeString()
        val textWidth = textPaint.measureText(currentTimeString)
        // Centres the time text horizontally within the handle.
        val textStartingX = (handleWidth - textWidth) / 2f
        canvas.drawText(
            currentTimeString,
            centerHandleRect.left + textStartingX,
            centerHandleRect.top + textBaselineY,
            textPaint
        )
    }

    /**
     * Down only claims the gesture and leaves the handle where it is. Move and up reposition the
     * handle, and only up notifies the listener. Asking the parent not to intercept keeps a
     * scrolling parent from taking over the drag.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = true
                parent.requestDisallowInterceptTouchEvent(true)

                return true
            }
            MotionEvent.ACTION_MOVE -> {
                parent.requestDisallowInterceptTouchEvent(true)
                isDragging = true
                val x = event.x
                val y = event.y
                setSliderPositionFromX(x)
                return true
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                val x = event.x
                val y = event.y
                setSliderPositionFromX(x)
                sliderListener?.onSliderChanged(sliderPosition)
                post { isDragging = false }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                post { isDragging = false }
                return true
            }
            else -> return false
        }
    }

    /**
     * The property sliderPosition already produces a JVM setter named setSliderPosition, so this
     * method needs another JVM name to avoid a clash.
     */
    @JvmName("updateSliderPosition")
    fun setSliderPosition(position: Float) {
        sliderPosition = position
    }
}
