/*
 * Kotlin Function0 that, when invoked, calls animateFade(false) on its stored modal popup layout
 * and returns Unit. It behaves exactly like the close popup callback.
 */
package app.popup2;

import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HidePopupCallback implements Function0<Unit> {
    public final ModalPopupContainerLayout layout;

    public HidePopupCallback(ModalPopupContainerLayout modalPopupContainerLayout) {
        this.layout = modalPopupContainerLayout;
    }

    @Override
    public final Unit invoke() {
        this.layout.animateFade(false);
        return Unit.INSTANCE;
    }
}
