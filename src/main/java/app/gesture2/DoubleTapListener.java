/*
 * Callbacks for a multi-finger tap: its start, its end, and its tap point.
 */
package app.gesture2;

import android.view.MotionEvent;

public interface DoubleTapListener {
    void onTouchBegin(MotionEvent event);

    void onTouchEnd(MotionEvent event);

    TapPointData tapPointData(MotionEvent event);
}
