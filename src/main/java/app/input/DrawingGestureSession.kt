package app.input

import android.graphics.PointF

/**
 * A draggable target (popup note, gripper, scale lock, page-history handle, floating toolbar) that
 * GestureConnectorView hands a single-pointer gesture to after MovableHitTester.findHandlerAt
 * picked it. Points are in the connector's coordinates; the raw points are screen coordinates.
 */
interface DrawingGestureSession {
    /** Tool type of the pointer that started the session; another tool type cancels it. */
    val touchStartToolType: Int

    fun onStart(toolType: Int, point: PointF, pointRaw: PointF)

    fun onMove(point: PointF, pointRaw: PointF)

    fun onEnd(point: PointF, pointRaw: PointF)

    fun cancel()
}
