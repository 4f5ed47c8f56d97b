/*
 * Forwards the platform double-tap callback to MultiTouchDetector: it stores the tap point as the
 * detector's focus and switches the detector to mode 1, the one-finger drag scale.
 */
package app.gesture2;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class MultiTouchDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final MultiTouchDetector owner;

    public MultiTouchDoubleTapListener(MultiTouchDetector owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        this.owner.touchX = event.getX();
        this.owner.touchY = event.getY();
        this.owner.mode = 1;
        return true;
    }
}
