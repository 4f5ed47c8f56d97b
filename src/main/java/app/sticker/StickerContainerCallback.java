/*
 * Store listener that reacts to purchase changes: when the container is in side toggle mode, it
 * posts a task through the container's post method.
 */
package app.sticker;

import store.StoreListenerRegistry;
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout;

public final class StickerContainerCallback implements StoreListenerRegistry.Listener {
    public final StickerContainerLayout container;

    public StickerContainerCallback(StickerContainerLayout container) {
        this.container = container;
    }

    @Override
    public final void onPurchasesChanged() {
        if (this.container.getSideToggleMode()) {
            this.container.post(new androidx.activity.TaskRunnable(17, this.container));
        }
    }
}
