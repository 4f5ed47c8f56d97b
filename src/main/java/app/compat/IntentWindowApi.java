/*
 * Static single-call wrappers for package-query flags, typed intent extras, surface buffer
 * transforms and back-callback registration.
 */
package app.compat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.window.OnBackInvokedDispatcher;

import android.window.OnBackInvokedCallback;

public final class IntentWindowApi {

    /**
     * A zero flag set requests the package's basic info with nothing extra filled in.
     */
    public static PackageManager.PackageInfoFlags getDefaultPackageFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    /**
     * The typed lookup returns null when EXTRA_STREAM is absent, and the result is handed back as
     * Object, so callers must cast it.
     */
    public static Object getParcelableStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Parcelable.class);
    }

    /**
     * The change is only queued on the transaction and takes effect once that transaction is
     * applied.
     */
    public static void setSurfaceBufferTransform(SurfaceControl.Transaction transaction, SurfaceControl surface, int transform) {
        transaction.setBufferTransform(surface, transform);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // The overlay priority puts this callback ahead of those at the default priority.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
