/*
 * Fades a settings layout's dim background as its slide-up moves. A slide start triggers the
 * layout's fade-out with no duration argument. A dimmed event fades the dim colour back in with a
 * duration argument of 200. Shown, hidden and slide-end do nothing.
 */
package app.listener;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SettingLayout;

public final class SettingSlideStatusListener implements SlideStatusListener {
    public final SettingLayout layout;

    public SettingSlideStatusListener(SettingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onSlideStart() {
        SettingLayout.fadeOutDimmedBackground(layout);
    }

    @Override
    public final void onShown() {
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void onSlideEnd() {
    }

    @Override
    public final void onDimmed() {
        layout.fadeInDimmedBackground(R.color.color_dimmed_layout_bg, 200L);
    }
}
