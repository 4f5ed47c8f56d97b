/*
 * Reacts to slide events of a category slide-up layout by fading the owning download fragment's
 * dimmed background in or out over 200 ms. The fade-in starts on onDimmed and the fade-out on
 * onSlideStart. When a slide ends, the fragment's navigation stack is copied into the layout as
 * its category items. onShown and onHidden do nothing. Every animation step checks for null, so a
 * missing dimmedBg or a null builder result skips the animation without an error.
 */
package app.elvetia;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.activity.ActivityUtils;
import androidx.activity.LayoutTaskRunnable;

import com.belvirix.flexcilnote.filemanager.download.CategorySlideUpLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.listener.SlideStatusListener;

public final class CategorySlideUpListener implements SlideStatusListener {
    public final CategorySlideUpLayout layout;
    public final EduElveTiaDownloadFragment fragment;

    public CategorySlideUpListener(EduElveTiaDownloadFragment eduElveTiaDownloadFragment, CategorySlideUpLayout categorySlideUpLayout) {
        this.fragment = eduElveTiaDownloadFragment;
        this.layout = categorySlideUpLayout;
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void onShown() {
    }

    /**
     * Fades dimmedBg to transparent over 200 ms. The end action, a LayoutTaskRunnable built with
     * 13 and the fragment, runs after the fade completes. The animator passes through
     * ActivityUtils before start.
     */
    @Override
    public final void onSlideStart() {
        EduElveTiaDownloadFragment eduElveTiaDownloadFragment = this.fragment;
        View view = eduElveTiaDownloadFragment.dimmedBg;
        if (view != null) {
            ViewPropertyAnimator animate = view.animate();
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(0.0f);
                if (alpha != null) {
                    ViewPropertyAnimator duration = alpha.setDuration(200);
                    if (duration != null) {
                        duration = duration.withEndAction(new LayoutTaskRunnable(13, eduElveTiaDownloadFragment));
                        if (duration != null) {
                            duration = ActivityUtils.withAccelerateInterpolator(duration);
                            if (duration != null) {
                                duration.start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Alpha is set to 0 before the view is made visible, so it appears transparent and then
     * animates up to 1 over 200 ms. dimmedBg is reread before each step, so one step can find it
     * null while another does not.
     */
    @Override
    public final void onDimmed() {
        EduElveTiaDownloadFragment eduElveTiaDownloadFragment = this.fragment;
        View view = eduElveTiaDownloadFragment.dimmedBg;
        if (view != null) {
            view.setAlpha(0.0f);
        }
        View view2 = eduElveTiaDownloadFragment.dimmedBg;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        View view3 = eduElveTiaDownloadFragment.dimmedBg;
        if (view3 != null) {
            ViewPropertyAnimator animate = view3.animate();
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(1.0f);
                if (alpha != null) {
                    ViewPropertyAnimator duration = alpha.setDuration(200);
                    if (duration != null) {
                        duration = ActivityUtils.withAccelerateInterpolator(duration);
                        if (duration != null) {
                            duration.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new list so the layout gets its own list object, holding the same elements in stack
     * order. For example, a stack of three categories gives a three-item list. The cast requires
     * the stack to be an ArrayList of CategoryEntity. Any other list type or element type throws
     * ClassCastException.
     */
    @Override
    public final void onSlideEnd() {
        List navigationStack = this.fragment.navigationStack;
        ArrayList arrayList = new ArrayList();
        Iterator it = ((ArrayList) navigationStack).iterator();
        while (it.hasNext()) {
            arrayList.add((CategoryEntity) it.next());
        }
        this.layout.setCategoryItems(arrayList);
    }
}
