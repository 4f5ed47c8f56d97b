/*
 * Hides the activity's processing overlay and restores its alpha to 1, like HideProcessingRunnable
 * but without resetting the progress layout.
 */
package app.share;

import android.view.View;

import com.belvirix.flexcilnote.activities.WritingViewActivity;

public final class HideViewRunnable implements Runnable {
    public final WritingViewActivity activity;

    public HideViewRunnable(WritingViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View view = this.activity.processingLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View view2 = this.activity.processingLayout;
        if (view2 != null) {
            // Alpha is reset after hiding so a later showing of the overlay starts fully opaque.
            view2.setAlpha(1.0f);
        }
    }
}
