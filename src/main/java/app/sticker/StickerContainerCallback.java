package app.sticker;

import app.purchase.store.ViewHost;
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout;

public final class StickerContainerCallback implements ViewHost.ViewHostListener {
    public final StickerContainerLayout container;

    public StickerContainerCallback(StickerContainerLayout container) {
        this.container = container;
    }

    @Override
    public final void onLayoutChanged() {
        // Only in side-toggle mode; the work is posted so it runs after this layout callback
        // returns.
        if (this.container.sideToggleMode) {
            this.container.post(new androidx.activity.e_2(17, this.container));
        }
    }
}
