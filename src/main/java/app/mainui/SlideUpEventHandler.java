/*
 * Bridges slide-up panel events to the activity's dimmed background: dimming fades the background
 * in, while hiding or starting to slide fades it out. Opening education dims the slide-up
 * container and switches to the digital-content-download fragment.
 */
package app.mainui;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout;

import app.listener.ModalActionListener;
import app.listener.SlideStatusListener;

public final class SlideUpEventHandler implements SlideStatusListener, ModalActionListener {
    public final MainActivity activity;

    @Override
    public void onShown() {
    }

    @Override
    public void onSlideEnd() {
    }

    public SlideUpEventHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onDimmed() {
        // Fades in with a 300 argument, against 250 for each fade-out.
        this.activity.showDimmedBackground(R.color.color_dimmed_layout_bg, 300);
    }

    @Override
    public void onHidden() {
        MainActivity.Companion.fadeOutDimmedBackground(this.activity, 250);
    }

    @Override
    public void onSlideStart() {
        // The dim fades out as the panel slides away (Export, Cancel); the back key also tells onHidden.
        MainActivity.Companion.fadeOutDimmedBackground(this.activity, 250);
    }

    @Override
    public void onEducationOpened() {
        SlideUpContainerLayout slideUpContainer = this.activity.slideUpContainer;
        if (slideUpContainer != null) {
            slideUpContainer.setDimmed(true);
        }
        // Dims the container first when it is present, then switches even if the container is
        // null.
        this.activity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true);
    }
}
