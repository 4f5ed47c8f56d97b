package app.popup2;

import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout;

/**
 * Modal callback that fades the popup container out.
 */
public final class HidePopupCallback implements ModalController {
    public final ModalPopupContainerLayout layout;

    public HidePopupCallback(ModalPopupContainerLayout modalPopupContainerLayout) {
        this.layout = modalPopupContainerLayout;
    }

    @Override
    public final void invoke() {
        this.layout.animateFade(false);
    }
}
