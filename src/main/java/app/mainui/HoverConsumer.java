/*
 * Returning true stops each hover event from reaching the view's own onHoverEvent handling.
 */
package app.mainui;

import android.view.MotionEvent;
import android.view.View;


public final class HoverConsumer implements View.OnHoverListener {
    // Consumes every hover event.
    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        return true;
    }
}
