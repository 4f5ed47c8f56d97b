/*
 * Hides the activity's processing overlay, resets its progress display and sets its alpha back to
 * 1.
 */
package app.share;

import android.view.View;

import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout;

public final class HideProcessingRunnable implements Runnable {
    public final WritingViewActivity val$activity;

    public HideProcessingRunnable(WritingViewActivity activity) {
        this.val$activity = activity;
    }

    @Override
    public void run() {
        WritingViewActivity activity = this.val$activity;
        View view = activity.processingLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        DefaultProcessingProgressLayout layout = activity.processingLayout;
        if (layout != null) {
            layout.reset();
        }
        View view2 = activity.processingLayout;
        if (view2 != null) {
            // Restoring full opacity undoes the fade that ProcessingEndCoroutine animates before
            // running this, so the overlay is not left at the faded alpha when shown again.
            view2.setAlpha(1.0f);
        }
    }
}
