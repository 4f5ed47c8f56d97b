/*
 * Links a compact settings container's dim background to slide-up status. A slide start fades the
 * background out and a dimmed event fades it in with the dim colour, both with a duration argument
 * of 200. The other three events do nothing.
 */
package app.listener;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer;

public final class SettingCompactDimmedListener implements SlideStatusListener {
    public final SettingCompactContainer container;

    public SettingCompactDimmedListener(SettingCompactContainer container) {
        this.container = container;
    }

    @Override
    public final void onSlideStart() {
        SettingCompactContainer.fadeOutDimmedBackground(container, 200L);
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
        container.fadeInDimmedBackground(R.color.color_dimmed_layout_bg, 200L);
    }
}
