package app.gesture2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.ViewConfiguration;

import com.belvirix.flexcilnote.edu.R;

public final class MultiTouchDetector {

    public int maxPointers;
    public int mode;
    public final int touchSlop;
    public final int threeFingerMinSpan;
    public int twoFingerMinSpan;
    public boolean active;
    public boolean enabled;
    public boolean scalingOut;
    public boolean reversed;
    public float baseSpan;
    public float baseX;
    public float baseY;
    public float touchX;
    public float touchY;
    public float lastSpan;
    public float currentSpan;
    public GestureDetector gestureDetector;
    public final MultiTouchListener listener;

    public MultiTouchDetector(Context context, MultiTouchListener listener) {
        this.mode = 0;
        this.maxPointers = 2;
        this.listener = listener;
        // The slop is twice the platform value. getScale treats a base span at or below it as no
        // scaling.
        this.touchSlop = (2 * ViewConfiguration.get(context).getScaledTouchSlop());
        this.threeFingerMinSpan = ((int)context.getResources().getDimension(R.dimen.threefinger_scale_minspan));
        this.twoFingerMinSpan = ((int)context.getResources().getDimension(R.dimen.twofinger_scale_minspan));
        this.enabled = true;
        // Double taps go to DoubleTapDetector2, which switches mode to 1.
        if (this.gestureDetector == null) {
            DoubleTapDetector2 tapListener = new DoubleTapDetector2(this);
            this.gestureDetector = new GestureDetector(context, tapListener, null);
        }
        this.active = true;
    }

    public final float getScale() {
        if (isActive()) {
            // In an active mode the scale moves at half the span ratio; below the touch slop it stays 1.
            boolean growing = (this.reversed && this.currentSpan < this.baseSpan) || (!this.reversed && this.currentSpan > this.baseSpan);
            // Example: baseSpan 200 and currentSpan 300 give delta 0.5 * |1 - 1.5| = 0.25, so the
            // scale is 1.25 when growing and 0.75 otherwise.
            float delta = 0.5F * Math.abs(1.0F - this.currentSpan / this.baseSpan);
            // A zero base span also lands here and yields 1, so the division above never reaches
            // the result.
            if (!(this.baseSpan <= this.touchSlop)) {
                return growing ? 1.0F + delta : 1.0F - delta;
            }
            return 1.0F;
        }
        // Outside an active mode the result is the raw span ratio, e.g. 300 / 200 = 1.5. A base
        // span of zero or less yields 1.
        if (this.baseSpan > 0.0F)
            return this.currentSpan / this.baseSpan;
        return 1.0F;
    }

    /**
     * Mode 0 means idle; any other mode counts as active.
     */
    public final boolean isActive() {
        return this.mode != 0;
    }

    public interface MultiTouchListener {
        boolean onScaleBegin(int mode, MultiTouchDetector detector);

        void onScaleUpdate(int mode, MultiTouchDetector detector, boolean completed);

        boolean onScaleEnd(int mode, MultiTouchDetector detector);
    }
}
