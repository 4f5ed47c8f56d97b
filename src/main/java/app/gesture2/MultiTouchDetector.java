/*
 * Turns touch events into a scale gesture. The gesture starts when two or three fingers land far
 * enough apart (more fingers if maxPointers is raised), or when a double tap is followed by a
 * one-finger vertical drag. onTouchEvent first passes each event to a platform GestureDetector,
 * whose double-tap callback sets mode 1 and the focus point. Its switch then starts, updates or
 * ends the scale and reports it to the MultiTouchListener. The fields carry state between events,
 * and the listener reads them back through getScale and the focus getters during its callbacks.
 */
package app.gesture2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belvirix.flexcilnote.edu.R;

public final class MultiTouchDetector {

    /**
     * Only a value above 3 changes anything, because the start test caps the finger count at
     * max(maxPointers, 3).
     */
    public int maxPointers;
    /**
     * 0 when idle and 1 for the double-tap drag; otherwise the pointer count that started the
     * scale, which is 2 or 3 with the default cap.
     */
    public int mode;
    /**
     * Twice the platform touch slop; an active scale whose base span is at or below this reports a
     * scale of 1.
     */
    public final int touchSlop;
    public final int threeFingerMinSpan;
    public int twoFingerMinSpan;
    public boolean active;
    /**
     * When false, onTouchEvent returns false at once and the gesture detector sees nothing.
     */
    public boolean enabled;
    public boolean scalingOut;
    /**
     * Flips which direction of span change makes getScale grow.
     */
    public boolean reversed;
    /**
     * Span when the scale started; 0 while idle, after endScale, or after the listener refused the
     * start.
     */
    public float baseSpan;
    public float baseX;
    public float baseY;
    /**
     * Focus point; in mode 1 it is the double-tap point, with Y replaced by the Y of the drag's
     * first move.
     */
    public float touchX;
    public float touchY;
    /**
     * Span before the current move; it is updated only after onAxisChanged, so the listener can
     * compare it with currentSpan.
     */
    public float lastSpan;
    public float currentSpan;
    public GestureDetector gestureDetector;
    public final MultiTouchListener listener;

    public MultiTouchDetector(Context context, MultiTouchListener listener) {
        this.mode = 0;
        this.maxPointers = 2;
        this.listener = listener;
        this.touchSlop = (2 * ViewConfiguration.get(context).getScaledTouchSlop());
        this.threeFingerMinSpan = ((int)context.getResources().getDimension(R.dimen.threefinger_scale_minspan));
        this.twoFingerMinSpan = ((int)context.getResources().getDimension(R.dimen.twofinger_scale_minspan));
        this.enabled = true;
        // Double taps go to MultiTouchDoubleTapListener, which switches mode to 1.
        if (this.gestureDetector == null) {
            MultiTouchDoubleTapListener tapListener = new MultiTouchDoubleTapListener(this);
            this.gestureDetector = new GestureDetector(context, tapListener, null);
        }
        this.active = true;
    }

    public final float getScale() {
        if (isActive()) {
            // In an active mode the scale moves at half the span ratio; below the touch slop it stays 1.
            boolean growing = (this.reversed && this.currentSpan < this.baseSpan) || (!this.reversed && this.currentSpan > this.baseSpan);
            // Example: base 200, current 300, not reversed: delta = 0.5 * 0.5 = 0.25, so the scale
            // is 1.25; a current of 100 gives 1 - 0.25 = 0.75.
            float delta = 0.5F * Math.abs(1.0F - this.currentSpan / this.baseSpan);
            if (!(this.baseSpan <= this.touchSlop)) {
                return growing ? 1.0F + delta : 1.0F - delta;
            }
            return 1.0F;
        }
        // When idle the raw ratio is returned; after endScale baseSpan is 0, so this gives 1.
        if (this.baseSpan > 0.0F)
            return this.currentSpan / this.baseSpan;
        return 1.0F;
    }

    public final boolean isActive() {
        return this.mode != 0;
    }

    /** Scale factor of the running gesture; the name callers use for {@link #getScale()}. */
    public final float axisValue() {
        return getScale();
    }

    public final float getFocusX() {
        return this.touchX;
    }

    public final float getFocusY() {
        return this.touchY;
    }

    /** Smallest two-finger span that starts a scale. */
    public final int getMinSpan() {
        return this.twoFingerMinSpan;
    }

    public final void setMinSpan(int minSpan) {
        this.twoFingerMinSpan = minSpan;
    }

    /**
     * Feeds one touch event. Two or three fingers far enough apart start a scale in mode 2 or 3;
     * a double tap (mode 1) scales by dragging one finger up or down. The listener hears the
     * start, every change, and the end (change with completed=true, then onZoom).
     */
    public final boolean onTouchEvent(MotionEvent event) {
        if (!this.enabled) {
            return false;
        }
        // Fed first, so a double tap sets mode 1 before the switch handles the same event.
        this.gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                float span = span(event, -1);
                // count includes the finger that just landed, so a third finger is measured
                // against the three-finger minimum.
                int needed = count >= 3 ? this.threeFingerMinSpan : this.twoFingerMinSpan;
                // Only an idle detector starts a scale, so an extra finger during a scale or a
                // double-tap drag changes nothing.
                if (this.mode == 0 && count <= Math.max(this.maxPointers, 3) && span >= needed) {
                    startScale(count, span, event, -1);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (this.mode == 1) {
                    // The first move after a double tap starts the scale. touchSlop + 1 keeps
                    // baseSpan above touchSlop, so getScale moves away from 1 as the drag goes on.
                    if (this.baseSpan <= 0.0F) {
                        // The double tap point is the origin; the drag distance changes the span.
                        startScale(1, Math.max(this.twoFingerMinSpan, this.touchSlop + 1), event, -1);
                        // The listener refused onAxisBegin, so this move and later ones are
                        // ignored.
                        if (this.mode == 0) {
                            break;
                        }
                        // The drag is measured from this first move's Y, so the first report
                        // carries the base span unchanged.
                        this.touchY = event.getY();
                    }
                    // Example: with a base of 100 and the finger 50 below its first move,
                    // currentSpan is 150 and getScale returns 1.25.
                    this.currentSpan = this.baseSpan + (event.getY() - this.touchY);
                } else if (isActive()) {
                    this.currentSpan = span(event, -1);
                    focus(event, -1);
                } else {
                    break;
                }
                // Set before the callback so the listener sees the direction of this move.
                this.scalingOut = this.currentSpan < this.baseSpan;
                this.listener.onAxisChanged(this.mode, this, false);
                this.lastSpan = this.currentSpan;
                break;
            // Any finger lifting ends the scale, even while other fingers stay down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A double tap with no drag before its second up scales nothing.
                if (this.mode == 1 && this.baseSpan <= 0.0F) {
                    this.mode = 0;
                } else if (isActive()) {
                    endScale();
                }
                break;
            default:
                break;
        }
        // True while a scale or a double-tap drag is in progress after this event.
        return isActive();
    }

    /**
     * Records the starting span and focus, then asks the listener; skipIndex leaves one pointer
     * out and -1 leaves none out. A refusal resets mode and baseSpan, so the detector stays idle.
     */
    private void startScale(int newMode, float span, MotionEvent event, int skipIndex) {
        this.mode = newMode;
        this.baseSpan = span;
        this.currentSpan = span;
        this.lastSpan = span;
        this.scalingOut = false;
        // Mode 1 keeps the double-tap point that the gesture listener stored.
        if (newMode != 1) {
            focus(event, skipIndex);
        }
        this.baseX = this.touchX;
        this.baseY = this.touchY;
        if (!this.listener.onAxisBegin(newMode, this)) {
            this.mode = 0;
            this.baseSpan = 0.0F;
        }
    }

    /**
     * Reports the final change and then onZoom while mode still holds the ended gesture's value,
     * and only then resets to idle.
     */
    private void endScale() {
        this.listener.onAxisChanged(this.mode, this, true);
        this.listener.onZoom(this.mode, this);
        this.mode = 0;
        this.baseSpan = 0.0F;
        this.currentSpan = 0.0F;
        this.lastSpan = 0.0F;
    }

    /** Average distance of the pointers from their centre, doubled, as the platform detector does. */
    private static float span(MotionEvent event, int skipIndex) {
        float cx = 0.0F;
        float cy = 0.0F;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            cx += event.getX(i);
            cy += event.getY(i);
            n++;
        }
        // With fewer than two pointers there is no span, which is never enough to start a scale.
        if (n < 2) return 0.0F;
        cx /= n;
        cy /= n;
        float dev = 0.0F;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            dev += (float) Math.hypot(event.getX(i) - cx, event.getY(i) - cy);
        }
        // Example: pointers at (0,0) and (100,0) give a centre of (50,0) and distances of 50 and
        // 50, so the span is 2 * 100 / 2 = 100, their distance apart.
        return 2.0F * dev / n;
    }

    /**
     * Sets the focus to the centre of the pointers; if no pointer is counted, the focus stays as
     * it was.
     */
    private void focus(MotionEvent event, int skipIndex) {
        float cx = 0.0F;
        float cy = 0.0F;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            cx += event.getX(i);
            cy += event.getY(i);
            n++;
        }
        if (n > 0) {
            this.touchX = cx / n;
            this.touchY = cy / n;
        }
    }

    /**
     * onAxisBegin can refuse a start by returning false; onAxisChanged with completed=true comes
     * just before onZoom.
     */
    public interface MultiTouchListener {
        boolean onAxisBegin(int mode, MultiTouchDetector detector);

        void onAxisChanged(int mode, MultiTouchDetector detector, boolean completed);

        boolean onZoom(int mode, MultiTouchDetector detector);
    }
}
