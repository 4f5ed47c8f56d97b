/*
 * Implements the purchase store listener; the constructor keeps nothing from the layout it
 * receives and the completion callback performs no work.
 */
package app.listener;

import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout;

import app.purchase.store.PurchaseStoreCallbacks;

public final class TemplatePurchaseListener implements PurchaseStoreCallbacks.Listener {

    public TemplatePurchaseListener(NoteEditLayout layout) {
    }

    @Override
    public final void onComplete() {
    }
}
