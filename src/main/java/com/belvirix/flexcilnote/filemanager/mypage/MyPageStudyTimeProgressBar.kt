/*
 * Draws a horizontal study-time bar: a rounded background track, a gradient fill whose length
 * scales with studyProgress, and below it an arrow icon and a rounded popup holding a time label.
 * The owner sets the public fields, then updateLayout (also run on every resize) turns them and
 * the current width into progressWidth and three cached Paths, which onDraw only reads. The arrow
 * bitmap's height links the two stages: updateLayout leaves that much room between the bar and the
 * popup, and onDraw draws the arrow in that gap. When isOverTarget is set, the popup pins to the
 * right edge, the track changes color and a second icon comes before the label.
 */
package com.belvirix.flexcilnote.filemanager.mypage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.control.ViewMetrics
import kotlin.math.max
import kotlin.math.min

class MyPageStudyTimeProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val progressPaint = Paint()
    private val cornerRadius = 8f * ViewMetrics.density
    private val popupCornerRadius = 16f * ViewMetrics.density
    /**
     * Bar height in pixels (15dp): the track spans y 0 to here, and the arrow icon is drawn
     * starting at this y.
     */
    private val barTopY = 15 * ViewMetrics.density

    /**
     * Nullable arrow icon; its height sets the gap between the bar and the popup.
     */
    private var arrowBitmap: Bitmap? =
        DrawingResources.drawableToBitmap(context, R.drawable.ic_mypage_arrow_up)
    private var overTimeBitmap: Bitmap? =
        DrawingResources.drawableToBitmap(context, R.drawable.ic_mypage_fire_yellow)

    init {
        progressPaint.style = Paint.Style.FILL
    }

    // Set by the owner, which then calls updateLayout()
    var studyProgress: Int = 0
    var targetMinutes: Int = 0
    /**
     * Pixel length of the filled part, derived in updateLayout and read by onDraw for the gradient
     * end and the arrow position.
     */
    private var progressWidth: Float = 0f
    var studySeconds: Int = 0
    var studyMinutes: Int = 0
    /**
     * Switches the track color, the popup width and placement, the label form and the extra icon.
     */
    var isOverTarget: Boolean = false

    private var backgroundPath: Path? = null
    private var progressPath: Path? = null
    private var popupPath: Path? = null

    /**
     * The popup's vertical position depends on this bitmap's height, so updateLayout has to run
     * again for a new bitmap to move it.
     */
    fun setBitmap(bitmap: Bitmap?) {
        arrowBitmap = bitmap
    }

    fun setOverTimeBitmap(bitmap: Bitmap?) {
        overTimeBitmap = bitmap
    }

    /**
     * All paths depend on width, so they are rebuilt whenever the view is resized.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateLayout()
    }

    fun updateLayout() {
        // Divides the width into max(100, targetMinutes + 100) units, e.g. width 300,
        // targetMinutes 50, studyProgress 30 gives 300 / 150 * 30 = 60px; the divisor never drops
        // below 100.
        progressWidth = (width.toFloat() / max(100, targetMinutes + 100)) * studyProgress

        val backgroundRect = RectF(0f, 0f, width.toFloat(), barTopY)
        val progressRect = RectF(0f, 0f, progressWidth, barTopY)
        // The eight values are x/y radius pairs for the four corners, so every corner gets the
        // same 8dp rounding.
        val progressRadii = floatArrayOf(
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius
        )
        backgroundPath = Path().apply {
            // If adding the rounded shape throws, a plain rectangle is used so a path is still
            // produced.
            try {
                addRoundRect(backgroundRect, progressRadii, Path.Direction.CW)
            } catch (e: Exception) {
                addRect(backgroundRect, Path.Direction.CW)
            }
        }

        progressPath = Path().apply {
            try {
                addRoundRect(progressRect, progressRadii, Path.Direction.CW)
            } catch (e: Exception) {
                addRect(progressRect, Path.Direction.CW)
            }
        }

        // The popup is 32dp high and 70dp wide when over target under 60 minutes, 102dp when over
        // target otherwise, and 86dp when not over target.
        val popupRect = when {
            isOverTarget && studyMinutes < 60 -> RectF(0f, 0f, 70 * ViewMetrics.density, 32 * ViewMetrics.density)
            isOverTarget -> RectF(0f, 0f, 102 * ViewMetrics.density, 32 * ViewMetrics.density)
            else -> RectF(0f, 0f, 86 * ViewMetrics.density, 32 * ViewMetrics.density)
        }
        // With no arrow bitmap the popup sits directly under the bar.
        val lineHeight = if (arrowBitmap != null) {
            arrowBitmap!!.height.toFloat()
        } else {
            0f
        }
        // Over target, the popup is right-aligned; otherwise it is centered on the fill's end and
        // clamped to the view, e.g. at density 1 with width 300 and popup 86, progressWidth 20
        // gives -23 and then 0, and 290 gives 247 and then 214.
        val progressEndX = if (isOverTarget) {
            width - popupRect.width()
        } else {
            min(
                max(progressWidth - popupRect.width() / 2, 0f),
                width - popupRect.width()
            )
        }
        // Moves the popup below the bar and the arrow, one pixel higher so it overlaps the arrow's
        // bottom row.
        popupRect.offset(progressEndX, barTopY + lineHeight - 1)

        val popupRadii = floatArrayOf(
            popupCornerRadius, popupCornerRadius,
            popupCornerRadius, popupCornerRadius,
            popupCornerRadius, popupCornerRadius,
            popupCornerRadius, popupCornerRadius
        )
        popupPath = Path().apply {
            try {
                addRoundRect(popupRect, popupRadii, Path.Direction.CW)
            } catch (e: Exception) {
                addRect(popupRect, Path.Direction.CW)
            }
        }
    }

    fun getBitmap(): Bitmap? {
        return arrowBitmap
    }

    fun getOverTimeBitmap(): Bitmap? {
        return overTimeBitmap
    }

    /**
     * Suppresses the lint warning about the Paint, RectF and LinearGradient objects allocated on
     * every draw.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        backgroundPath?.let {
            val paint = Paint().apply {
                style = Paint.Style.FILL
                // The track color shows whether the target was exceeded.
                color = if (isOverTarget) {
                    context.getColor(R.color.color_edu_mypage_target_study_time_progress_over_study_color)
                } else {
                    context.getColor(R.color.color_edu_mypage_target_study_time_progress_bg_color)
                }
            }
            canvas.drawPath(it, paint)
        }

        progressPath?.let {
            // The gradient runs from x 0 to progressWidth, so its full color range fits the filled
            // length; CLAMP holds the end colors beyond it.
            val gradientShader = LinearGradient(
                0f, 0f,
                progressWidth, 0f,
                context.getColor(R.color.color_edu_mypage_target_study_time_progress_gradient_start_color),
                context.getColor(R.color.color_edu_mypage_target_study_time_progress_gradient_stop_color),
                Shader.TileMode.CLAMP
            )
            // progressPaint is reused, with its shader replaced on each draw.
            progressPaint.shader = gradientShader
            canvas.drawPath(it, progressPaint)
        }

        popupPath?.let { path ->
            val popupPaint = Paint().apply {
                style = Paint.Style.FILL
                color =
                    context.getColor(R.color.color_edu_mypage_studytime_popup_background)
            }
            canvas.drawPath(path, popupPaint)

            val textPaint = Paint().apply {
                color = Color.WHITE
                textSize = 12f * ViewMetrics.density
                typeface = Typeface.DEFAULT_BOLD
                isAntiAlias = true
            }
            val textBounds = RectF()
            // The popup path's bounds serve as the layout box for the arrow, the icon and the
            // label.
            path.computeBounds(textBounds, true)
            // Over target under 60 minutes, the one-argument string gets the raw seconds;
            // otherwise the seconds are split, e.g. 125 becomes 2 and 5.
            val text = if (isOverTarget && studyMinutes < 60) {
                context.getString(R.string.edu_target_study_time_text_minute, studySeconds)
            } else {
                context.getString(
                    R.string.edu_target_study_time_text,
                    studySeconds / 60,
                    studySeconds % 60
                )
            }

            path.computeBounds(textBounds, true)

            arrowBitmap?.let { bitmap ->
                // 비트맵 유효성 검사 (recycled 상태, 크기 등 체크)
                if (!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {
                    // Over target, the arrow sits 30dp from the right edge; otherwise it centers
                    // on the fill's end, kept between 15% of the popup width and the view width
                    // minus 30% of it.
                    val iconX = if (isOverTarget) {
                        width - (30 * ViewMetrics.density)
                    } else {
                        min(
                            max(
                                progressWidth - (bitmap.width / 2),
                                textBounds.width() * 0.15f
                            ), width - textBounds.width() * 0.3f
                        )
                    }
                    // Drawn from the bar's bottom edge, into the gap that updateLayout reserved.
                    canvas.drawBitmap(bitmap, iconX, barTopY, Paint())
                }
            }
            if (isOverTarget) {
                overTimeBitmap?.let { bitmap ->
                    if (!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {
                        // The icon is inset 14dp into the popup and centered vertically on it.
                        val iconX = textBounds.left + (14 * ViewMetrics.density)
                        val iconY = textBounds.centerY() - (bitmap.height / 2)
                        canvas.drawBitmap(bitmap, iconX, iconY, Paint())
                    }
                }

                // The label starts after the icon plus 2dp of spacing; its baseline is the popup
                // center lowered by half the arrow's height.
                canvas.drawText(
                    text,
                    textBounds.left + overTimeBitmap!!.width + (14 * ViewMetrics.density) + (2 * ViewMetrics.density),
                    textBounds.centerY() + arrowBitmap!!.height / 2,
                    textPaint
                )
            } else {
                // Without the icon, the label starts at the same 14dp inset.
                canvas.drawText(
                    text,
                    textBounds.left + (14 * ViewMetrics.density),
                    textBounds.centerY() + arrowBitmap!!.height / 2,
                    textPaint
                )
            }
        }
    }
}
