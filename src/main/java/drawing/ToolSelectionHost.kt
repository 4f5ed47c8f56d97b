package drawing

import android.graphics.PointF
import android.util.Size
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Collects the points of a gesture-pen stroke and hands the recognised gesture to the editor:
 * scribble erases, underline or a closed stroke selects, brackets and closed curves select
 * text, a rectangle selects an area.
 */
class ToolSelectionHost(private val fragment: WritingFragment) {

    /** What a recognised gesture-pen stroke is handed to. */
    interface Listener {
        fun getScreenSize(): Size
        fun onZigZag(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean
        fun tryHandleAsSelection(trajectory: PointBounds): Boolean
        fun tryHandleAsShape(trajectory: PointBounds): Boolean
        fun onCornerBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean
        fun onBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean
        fun onClosedCurve(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean
        fun onRectangle(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean
    }

    /** The points of the stroke being drawn, from its first touch. */
    var pointBounds: PointBounds? = null

    /** The stroke handed to recognition when the pen lifts; a new one starts after each. */
    var trajectory: PointBounds? = PointBounds()

    val listener: Listener = object : Listener {
        override fun getScreenSize(): Size = fragment.getCanvasSize()
        override fun onZigZag(gesture: GestureClassifier.GestureType, trajectory: PointBounds) =
            fragment.onCurvedGestureClosed(gesture, trajectory)
        override fun tryHandleAsSelection(trajectory: PointBounds) = fragment.recognizeAnnotationUnderline(trajectory)
        override fun tryHandleAsShape(trajectory: PointBounds) = fragment.recognizeClosedCurve(trajectory)
        override fun onCornerBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds) =
            fragment.onGestureBracket(gesture, trajectory)
        override fun onBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds) =
            fragment.onGestureBracket(gesture, trajectory)
        override fun onClosedCurve(gesture: GestureClassifier.GestureType, trajectory: PointBounds) =
            fragment.onCloseCurvedGesture(gesture, trajectory)
        override fun onRectangle(gesture: GestureClassifier.GestureType, trajectory: PointBounds) =
            fragment.onRectangleGesture(gesture, trajectory)
    }

    /** Adds a moved-to point to the stroke; pressure does not change the recognised shape. */
    fun appendSample(pressure: Float, point: PointF) {
        pointBounds?.points?.add(PointF(point.x, point.y))
        trajectory?.points?.add(PointF(point.x, point.y))
    }
}
