package app.popup2;

import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout;

/**
 * Modal callback that fades the popup container out, in the same way as HidePopupCallback.
 */
public final class ClosePopupCallback implements ModalController {
    public final ModalPopupContainerLayout layout;

    public ClosePopupCallback(ModalPopupContainerLayout modalPopupContainerLayout) {
        this.layout = modalPopupContainerLayout;
    }

    @Override
    public final void invoke() {
        this.layout.animateFade(false);
    }
}
