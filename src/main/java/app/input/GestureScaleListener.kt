/*
 * Forwards the pinch callbacks from ScaleGestureDetector to the view's dragPinchGestureListener,
 * passing axis 2 with the current scale factor. At begin it sends onAxisMove, while scaling it
 * sends canZoom with the focus point, and at end it sends setAxisValue. The listener is read again
 * on every call. If it is null or throws, begin and scale return true.
 */
package app.input

import android.view.ScaleGestureDetector

import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView

/**
 * GestureScaleListener
 *
 * Handles ScaleGestureDetector callbacks (pinch-to-zoom).
 *
 * Delegates to gestureView.dragPinchGestureListener. Failures there are swallowed
 * and the gesture is reported as handled.
 */
class GestureScaleListener(private val gestureView: GestureConnectorView) : ScaleGestureDetector.OnScaleGestureListener {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        try {
            val dpl = this.gestureView.dragPinchGestureListener
            if (dpl != null) {
                return dpl.onAxisMove(2, detector.scaleFactor)
            }
            return true
        } catch (e: Exception) {
            return true
        }
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        try {
            val dpl = this.gestureView.dragPinchGestureListener
            if (dpl != null) {
                // Under ScaleGestureDetector's rules, a true result resets the scale factor for
                // the next event, while false lets it keep accumulating.
                return dpl.canZoom(detector.scaleFactor, detector.focusX, detector.focusY, 2)
            }
            return true
        } catch (e: Exception) {
            return true
        }
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        try {
            val dpl = this.gestureView.dragPinchGestureListener
            if (dpl != null) {
                dpl.setAxisValue(2, detector.scaleFactor)
            }
        } catch (e: Exception) { }
    }
}
