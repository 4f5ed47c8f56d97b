/*
 * Animation that blinks a view's background. It blends from endColor to startColor at the midpoint
 * of the run and back to endColor at the end. It sets the background and invalidates the view on
 * every frame. initialize paints endColor before the first frame. After construction, endColor is
 * white and startColor is the color passed in.
 */
package app.callbacks2;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.control.ViewMetrics;

public final class ViewColorFadeAnimation extends Animation {
    /**
     * Public and mutable, so callers may change either color after construction and before the
     * animation starts.
     */
    public int endColor;
    public int startColor;
    public final View view;

    public ViewColorFadeAnimation(View view, int color) {
        // The constructor's color replaces the highlight default.
        this.endColor = Color.WHITE;
        this.startColor = ViewMetrics.blinkFillColor;
        this.view = view;
        this.endColor = Color.WHITE;
        this.startColor = color;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Blends towards startColor at the midpoint and back to endColor at both ends.
        float offset;
        if (((double) interpolatedTime) > 0.5d) {
            offset = interpolatedTime - 0.5f;
        } else {
            offset = 0.5f - interpolatedTime;
        }
        // At t=0.25, offset is 0.25, endWeight is 0.5 and startWeight is 0.5, giving an even mix;
        // at t=0.5, endWeight is 0, giving pure startColor.
        float endWeight = offset * 2.0f;
        float startWeight = 1.0f - endWeight;
        float startRed = ((float) Color.red(this.startColor)) * startWeight;
        int mixedRed = (int) ((((float) Color.red(this.endColor)) * endWeight) + startRed);
        float startGreen = ((float) Color.green(this.startColor)) * startWeight;
        int mixedGreen = (int) ((((float) Color.green(this.endColor)) * endWeight) + startGreen);
        float startBlue = ((float) Color.blue(this.startColor)) * startWeight;
        // Alpha is taken from startColor alone, scaled by startWeight, with no endColor term, so
        // it is 0 at both ends and equals startColor's alpha at the midpoint.
        int argb = Color.argb((int) (((float) Color.alpha(this.startColor)) * startWeight), mixedRed, mixedGreen, (int) ((((float) Color.blue(this.endColor)) * endWeight) + startBlue));
        View target = this.view;
        // With a null view each frame does nothing, though the blend is still computed.
        if (target != null) {
            if (target != null) {
                target.setBackgroundColor(argb);
            }
            View target2 = this.view;
            if (target2 != null) {
                target2.invalidate();
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        View target = this.view;
        if (target != null) {
            // Paints endColor before the first frame runs.
            target.setBackgroundColor(this.endColor);
        }
    }
}
