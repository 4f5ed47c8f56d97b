/*
 * Fades the dimmed background inside the course list layout in and out as a slide-up panel moves.
 * onDimmed fades it in from transparent over 200 ms. onSlideStart fades it out over 200 ms, sets
 * it GONE when the fade ends, and posts a TaskRunnable to the layout when the file item selector
 * reports a change. The other listener callbacks do nothing.
 */
package app.click;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout;

import app.listener.SlideStatusListener;

public final class OverlayAnimator implements SlideStatusListener {

    public final DMCCourseListLayout courseListLayout;

    public final FileItemSelectorLayout fileItemSelectorLayout;

    public OverlayAnimator(DMCCourseListLayout courseListLayout, FileItemSelectorLayout fileItemSelectorLayout) {
        this.courseListLayout = courseListLayout;
        this.fileItemSelectorLayout = fileItemSelectorLayout;
    }

    @Override
    public final void onSlideStart() {
        View layout = this.courseListLayout;
        // The background is looked up on each call, so if the layout has no such view the
        // animation is skipped and only the change check below runs.
        View dimmedBackground = layout.findViewById(R.id.id_dimmed_bg);
        if (!(dimmedBackground instanceof View)) {
            dimmedBackground = null;
        }
        if (dimmedBackground != null) {
            ViewPropertyAnimator animator = dimmedBackground.animate();
            if (animator != null) {
                ViewPropertyAnimator fadeOut = animator.alpha(0.0f);
                if (fadeOut != null) {
                    ViewPropertyAnimator timed = fadeOut.setDuration(200L);
                    if (timed != null) {
                        // Setting GONE after the fade takes the transparent overlay out of layout
                        // and touch handling; onDimmed has to make it VISIBLE again before fading
                        // in.
                        ViewPropertyAnimator withEnd = timed.withEndAction(new HideRunnable(0, dimmedBackground));
                        if (withEnd != null) {
                            ViewPropertyAnimator prepared = androidx.activity.ActivityUtils.withAccelerateInterpolator(withEnd);
                            if (prepared != null) {
                                prepared.start();
                            }
                        }
                    }
                }
            }
        }
        if (this.fileItemSelectorLayout.getChanged()) {
            // Posting instead of running inline makes the task run later from the layout's message
            // queue, after this callback has returned.
            layout.post(new androidx.activity.TaskRunnable(8, layout));
        }
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void onShown() {
    }

    @Override
    public final void onSlideEnd() {
    }

    @Override
    public final void onDimmed() {
        View dimmedBackground = this.courseListLayout.findViewById(R.id.id_dimmed_bg);
        if (!(dimmedBackground instanceof View)) {
            dimmedBackground = null;
        }
        if (dimmedBackground != null) {
            // Resetting alpha to 0 first makes the fade-in start from transparent, whatever alpha
            // an earlier or interrupted fade-out left behind.
            dimmedBackground.setAlpha(0.0f);
        }
        if (dimmedBackground != null) {
            // onSlideStart's end action may have left the view GONE, so it is shown before the
            // fade-in starts.
            dimmedBackground.setVisibility(View.VISIBLE);
        }
        if (dimmedBackground != null) {
            ViewPropertyAnimator animator = dimmedBackground.animate();
            if (animator != null) {
                ViewPropertyAnimator fadeIn = animator.alpha(1.0f);
                if (fadeIn != null) {
                    ViewPropertyAnimator timed = fadeIn.setDuration(200L);
                    if (timed != null) {
                        ViewPropertyAnimator prepared = androidx.activity.ActivityUtils.withAccelerateInterpolator(timed);
                        if (prepared != null) {
                            prepared.start();
                        }
                    }
                }
            }
        }
    }
}
