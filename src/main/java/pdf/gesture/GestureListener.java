/*
 * Contract for a gesture engine driven by raw MotionEvents and PointF offsets. Most methods answer
 * a yes/no question about the current offset, scale or bounds, such as whether scrolling, flinging
 * or zooming may proceed. reset and setAxisValue change state without returning a result. The
 * shown code holds no implementation, so each answer depends on the implementing class.
 */
package pdf.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The GestureListener interface abstracts the gesture handling
 * logic, separating the input detection from the state management.
 */
public interface GestureListener {

	boolean canScroll(float dx, float dy, PointF moveVector,
			PointF currentOffset);

	boolean isWithinBounds(@NotNull PointF proposed, @NotNull PointF min,
			@NotNull PointF max);

	boolean canFling(@NotNull PointF scaleBounds, @NotNull PointF offset);

	boolean isAtEdge(@NotNull PointF offset);

	boolean startFling(Context context, @NotNull PointF scaleFactor,
			@NotNull PointF offset, float maxX, float maxY);

	boolean canZoom(float scale, float rawX, float rawY, int pointerCount);

	boolean onAxisMove(int axis, float value);

	boolean isScaling();

	boolean isOverScroll(@NotNull PointF offset);

	void reset();

	boolean isReady();

	boolean handleTouch(@NotNull MotionEvent event, boolean touchUp);

	boolean onDoubleTap(@NotNull MotionEvent e);

	boolean onDown(@NotNull MotionEvent e);

	void onShowPress(@NotNull MotionEvent e);

	/**
	 * The PointF arguments are passed by reference, so an implementation can write its results
	 * into outVector and scaleVector as well as returning a flag.
	 */
	boolean computeOffset(float originX, float originY, @NotNull PointF outVector,
			@NotNull PointF scaleVector);

	boolean isTap(@NotNull MotionEvent event);

	void setAxisValue(int axis, float value);

}
