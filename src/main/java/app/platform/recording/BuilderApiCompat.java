/*
 * Creates fresh WindowInsets, SurfaceControl and Magnifier builders and forwards single setter
 * calls to builders and transactions.
 */
package app.platform.recording;

import android.graphics.Insets;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Magnifier;

public final class BuilderApiCompat {

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    /**
     * The builder is bound to the given view, which is the view the magnifier draws from.
     */
    public static Magnifier.Builder newMagnifierBuilder(View view) {
        return new Magnifier.Builder(view);
    }

    /**
     * Queued on the transaction; the new parent takes effect when the transaction is applied.
     */
    public static void reparentSurface(SurfaceControl.Transaction transaction, SurfaceControl surface, SurfaceControl newParent) {
        transaction.reparent(surface, newParent);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
