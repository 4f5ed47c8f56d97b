package app.input

import android.graphics.PointF

/**
 * Told by [StrokeSampler] about a held stroke: [onStrokeDetected] once the pen has rested in place
 * long enough to turn the stroke into a shape, then [onPointUpdate] for each later point while that
 * stroke stays active.
 */
interface ModeChangeListener {
    fun onPointUpdate(pt: PointF)

    fun onStrokeDetected(dt: Float, pt: PointF)
}
