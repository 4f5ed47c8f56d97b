/*
 * Draws a fixed sample stroke as a preview of a fountain-mode shape pen. Samples stored as
 * fractions of the view width are scaled to pixels, fed one by one through StrokeBuilder, and the
 * built RenderedStroke is cached and drawn in onDraw. A width change clears the cache, and the
 * next draw rebuilds it. Building resets static state in StrokeBuilder at the first sample, so
 * each build shares that state with other StrokeBuilder users.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.belvirix.flexcilnote.edu.R
import input.PreviewSample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import metrics.UiMetrics
import render.RenderedStroke
import stroke.SamplePoint
import stroke.StrokeBuilder
import tool.StrokeKind
import tool.ToolCategory
import tool.ToolMode

class ShapenPenPreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Stroke width is 12 multiplied by UiMetrics.scale, so a scale of 2 gives 24.
     */
    val previewStrokeWidth = UiMetrics.scale * 12f
    /**
     * Null means the stroke must be rebuilt: rebuildPreview sets it, onSizeChanged clears it, and
     * onDraw rebuilds it when it is null.
     */
    private var previewStroke: RenderedStroke? = null

    // Sample points in coordinates normalized to the view width, with pen pressure.
    val previewData = listOf(
        PreviewSample(SamplePoint(1746170000000L, 0.115f, 0.219f), 0.001f),
        PreviewSample(SamplePoint(1746174211000L, 0.127f, 0.194f), 0.406f),
        PreviewSample(SamplePoint(1746174213000L, 0.172f, 0.134f), 0.556f),
        PreviewSample(SamplePoint(1746174214100L, 0.213f, 0.097f), 0.668f),
        PreviewSample(SamplePoint(1746174214200L, 0.238f, 0.082f), 0.797f),
        PreviewSample(SamplePoint(1746174214400L, 0.290f, 0.060f), 0.823f),
        PreviewSample(SamplePoint(1746174214500L, 0.318f, 0.055f), 0.855f),
        PreviewSample(SamplePoint(1746174214600L, 0.347f, 0.053f), 0.858f),
        PreviewSample(SamplePoint(1746174214700L, 0.376f, 0.054f), 0.865f),
        PreviewSample(SamplePoint(1746174214778L, 0.405f, 0.061f), 0.877f),
        PreviewSample(SamplePoint(1746174214794L, 0.431f, 0.073f), 0.912f),
        PreviewSample(SamplePoint(1746174214811L, 0.456f, 0.092f), 0.915f),
        PreviewSample(SamplePoint(1746174214828L, 0.480f, 0.112f), 0.898f),
        PreviewSample(SamplePoint(1746174214845L, 0.502f, 0.136f), 0.872f),
        PreviewSample(SamplePoint(1746174214862L, 0.525f, 0.162f), 0.798f),
        PreviewSample(SamplePoint(1746174214878L, 0.550f, 0.192f), 0.822f),
        PreviewSample(SamplePoint(1746174214895L, 0.578f, 0.220f), 0.850f),
        PreviewSample(SamplePoint(1746174214912L, 0.609f, 0.244f), 0.860f),
        PreviewSample(SamplePoint(1746174214928L, 0.641f, 0.262f), 0.875f),
        PreviewSample(SamplePoint(1746174214945L, 0.677f, 0.273f), 0.894f),
        PreviewSample(SamplePoint(1746174214962L, 0.714f, 0.277f), 0.914f),
        PreviewSample(SamplePoint(1746174214978L, 0.748f, 0.274f), 0.922f),
        PreviewSample(SamplePoint(1746174214995L, 0.783f, 0.262f), 0.829f),
        PreviewSample(SamplePoint(1746174215011L, 0.818f, 0.240f), 0.724f),
        PreviewSample(SamplePoint(1746174215028L, 0.850f, 0.213f), 0.657f),
        PreviewSample(SamplePoint(1746174215045L, 0.877f, 0.181f), 0.345f),
        PreviewSample(SamplePoint(1746174215046L, 0.884f, 0.171f), 0.216f),
    )

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Before layout the width is usually 0, so updatePreview returns early and the first
        // onDraw builds the stroke instead.
        updatePreview()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width matters because both axes are scaled by width, so a height change keeps the
        // cached stroke.
        if (w != oldw) previewStroke = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // With zero width the scale would be 0 and every point would collapse onto the origin.
        if (width <= 0) return

        // If the build leaves the stroke null, nothing is drawn and the next draw tries again.
        val stroke = previewStroke ?: run {
            rebuildPreview()
            previewStroke
        }

        if (stroke != null) {
            // This fresh, unconfigured builder is used only to draw the cached stroke.
            val builder = StrokeBuilder()
            builder.draw(stroke, canvas)
        }
    }

    fun rebuildPreview() {
        val builder = StrokeBuilder()
        val color = context.resources.getColor(R.color.blue, null)
        builder.configure(
            ToolMode.toolMode_fountain,
            StrokeKind.LINE.value,
            false,
            ToolCategory.shape,
            color,
            previewStrokeWidth,
        )

        // Both coordinates use the width so the shape keeps its proportions: at width 400 the
        // first sample maps to (46, 87.6).
        val scale = width.toFloat()
        val firstIndex = 0
        val lastIndex = previewData.lastIndex

        // Batching stays on for every sample and is switched off before build.
        builder.batching = true
        previewData.forEachIndexed { i, sample ->
            val x = sample.point.x * scale
            val y = sample.point.y * scale
            val point = SamplePoint(sample.point.timestamp, x, y)
            // The first-index branch is checked first, so a single-sample list would take only
            // that branch and never pass the closing flag.
            when (i) {
                firstIndex -> {
                    StrokeBuilder.resetState()
                    builder.addFirst(point, sample.pressure)
                }
                lastIndex -> {
                    // The static state in StrokeBuilder is reset at the first point, and the final
                    // point is added with the closing flag set, so the stroke is ended through
                    // the shared path.
                    StrokeBuilder.addPoint(builder, point, sample.pressure, true)
                }
                else -> {
                    // Middle samples pass false so the stroke stays open until the last one.
                    StrokeBuilder.addPoint(builder, point, sample.pressure, false)
                }
            }
        }
        builder.batching = false
        previewStroke = builder.build()
    }

    fun updatePreview() {
        // Before layout the build is skipped and left to onDraw.
        if (width <= 0) return
        rebuildPreview()
        // The redraw request is posted on the main dispatcher in a new scope rather than called
        // directly.
        CoroutineScope(Dispatchers.Main).launch {
            invalidate()
        }
    }
}
