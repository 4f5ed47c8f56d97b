/*
 * Runnable that sets its view to GONE when run; OverlayAnimator passes it as an animation end
 * action to hide the dimmed background after it fades out.
 */
package app.click;

import android.view.View;

public final class HideRunnable implements Runnable {

    // Selects the owner's branch; every branch hides the view.
    public final int variant;

    public final View view;

    public HideRunnable(int variant, View view) {
        this.variant = variant;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                this.view.setVisibility(View.GONE);
                break;
            default:
                this.view.setVisibility(View.GONE);
                break;
        }
    }
}
