/*
 * Slide-panel status listener that keeps the add button and the dimmed backdrop in step with the
 * panel. When the panel dims, the button is hidden and a dimmed background is shown over 200. When
 * a slide starts, the button is shown again, the backdrop fades out over the same 200, and the
 * activity then recomputes the button's visibility. Hidden, shown and slide-end events are
 * ignored.
 */
package app.mainui;

import android.view.View;
import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.elvetia.EduElveTiaDownloadFragment;
import app.listener.SlideStatusListener;

public final class MainActivityVisibilityListener implements SlideStatusListener {
    public final MainActivity activity;

    public MainActivityVisibilityListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDimmed() {
        MainActivity mainActivity = this.activity;
        FloatingActionButton button = mainActivity.getAddFab();
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        mainActivity.showDimmedBackground(R.color.color_dimmed_layout_bg, 200L);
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
    public final void onSlideStart() {
        MainActivity mainActivity = this.activity;
        // While EduElveTiaDownloadFragment is current, the button is not forced visible, and the
        // later updateFabVisibility call still has the final say for every fragment.
        if (!(mainActivity.getCurrentFragment() instanceof EduElveTiaDownloadFragment)) {
            FloatingActionButton button = mainActivity.getAddFab();
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
        MainActivity.Companion.fadeOutDimmedBackground(mainActivity, 200L);
        mainActivity.updateFabVisibility();
    }
}
