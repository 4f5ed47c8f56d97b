/*
 * Close listener for the main landing balloon; it runs the stored callback when the close control
 * is clicked.
 */
package app.share;

import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LandingUIListener implements WritingViewLandingUILayout.CloseListener {
    public final Function0<Unit> val$callback;

    public LandingUIListener(Function0<Unit> callback) {
        this.val$callback = callback;
    }

    @Override
    public void onCloseClicked() {
        this.val$callback.invoke();
    }
}
