package app.gesture2;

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

}
