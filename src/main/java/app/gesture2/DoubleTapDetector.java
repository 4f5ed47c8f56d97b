package app.gesture2;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class DoubleTapDetector {

    /**
     * Allows 100 ms more than the platform double-tap timeout. With a 300 ms system value this
     * gives 400 ms.
     */
    public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    public long downTime;
    public boolean tapPending;
    public byte pointerState;
    public byte gestureState;
    public DoubleTapListener listener;
    public TapPointData touchPoint;

    /**
     * All tap state starts cleared; only the listener comes from the caller.
     */
    public DoubleTapDetector(DoubleTapListener listener) {
        this.downTime = 0L;
        this.tapPending = false;
        this.pointerState = (byte)0;
        this.gestureState = (byte)0;
        this.listener = null;
        this.touchPoint = null;
        this.listener = listener;
    }

    /**
     * Watches for a multi-finger tap: the listener hears onTouchBegin when a second finger lands
     * and onTouchEnd when the first finger lifts within the timeout without the first finger
     * having moved further than the tap point's weight. Returns true when a tap was reported.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downTime = event.getEventTime();
                this.tapPending = true;
                this.pointerState = (byte) 1;
                this.gestureState = (byte) 0;
                this.touchPoint = this.listener.tapPointData(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!this.tapPending) return false;
                this.pointerState = (byte) Math.max(this.pointerState, event.getPointerCount());
                if (this.gestureState == 0) {
                    this.gestureState = (byte) 1;
                    this.listener.onTouchBegin(event);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                TapPointData point = this.touchPoint;
                if (this.tapPending && point != null && point.position != null && point.weight > 0.0F
                        && Math.hypot(event.getX() - point.position.x, event.getY() - point.position.y) > point.weight) {
                    this.tapPending = false;
                }
                return false;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                boolean tap = this.tapPending && this.gestureState == 1 && this.pointerState >= 2
                        && event.getEventTime() - this.downTime < DOUBLE_TAP_TIMEOUT;
                // Only the first lift counts; the other fingers leaving end nothing more.
                this.tapPending = false;
                if (tap) {
                    this.gestureState = (byte) 2;
                    this.listener.onTouchEnd(event);
                }
                return tap;
            }
            case MotionEvent.ACTION_CANCEL:
                this.tapPending = false;
                return false;
            default:
                return false;
        }
    }

}
