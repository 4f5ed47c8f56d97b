/*
 * Makes a settings layout's dim background follow slide-up status. A slide start calls the
 * layout's fade-out, which takes no duration here. A dimmed event fades in the dim colour with a
 * duration argument of 200. The remaining events do nothing.
 */
package app.listener;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SettingLayout;

public final class SettingDimmedSlideListener implements SlideStatusListener {
    public final SettingLayout layout;

    public SettingDimmedSlideListener(SettingLayout layout) {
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
