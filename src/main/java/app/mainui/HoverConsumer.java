package app.mainui;

import android.view.MotionEvent;
import android.view.View;

import com.belvirix.flexcilnote.MainActivity;

/**
 * Returning true marks every hover event as handled, so views underneath never receive it.
 */
public final class HoverConsumer implements View.OnHoverListener {
    // Consumes every hover event.
    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        int requestCode = MainActivity.REQUEST_CODE;
        return true;
    }
}
