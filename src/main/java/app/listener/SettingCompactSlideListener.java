/*
 * Makes a compact settings container's dim background follow the slide-up. When a slide starts the
 * background fades out, and when the layout dims it fades in with the dim colour, both with a
 * duration argument of 200. Shown, hidden and slide-end events are ignored.
 */
package app.listener;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer;

public final class SettingCompactSlideListener implements SlideStatusListener {
    public final SettingCompactContainer container;

    public SettingCompactSlideListener(SettingCompactContainer container) {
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
