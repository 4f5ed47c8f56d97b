/*
 * Asks the activity's current writing fragment to refresh its toolbar state when the action fires,
 * and does nothing when no fragment is attached.
 */
package app.share;

import app.actions.ActionCallback;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.writingView.WritingFragment;

public final class FragmentActionCallback implements ActionCallback {
    public final WritingViewActivity activity;

    public FragmentActionCallback(WritingViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction() {
        // The fragment is read at call time, not stored, so the refresh reaches whichever fragment
        // the activity holds at that moment.
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.refreshToolbarState();
        }
    }
}
