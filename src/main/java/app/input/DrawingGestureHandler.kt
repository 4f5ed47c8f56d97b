package app.input

import android.view.MotionEvent
import app.gesture2.TapPointData

/**
 * Receives the drawing input that GestureConnectorView lets through: pen and eraser always, a
 * finger only as a lone pointer that is not scrolling.
 */
interface DrawingGestureHandler {
    /** True while an object is being edited, so every pointer goes to drawing input. */
    fun isActive(): Boolean

    fun onTouchDown(event: MotionEvent)

    fun onTouchMove(event: MotionEvent)

    fun onTouchUp(event: MotionEvent, toolType: Int)

    /** A finger lifted mid-scroll: the stroke in progress is dropped. */
    fun onTouchCancel(event: MotionEvent)

    /** Zoom and offset of the PDF view under the event, or null outside every PDF view. */
    fun tapPointFor(event: MotionEvent?): TapPointData?
}
