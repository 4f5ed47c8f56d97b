/*
 * Lazily creates one shared PackageHelper, built on the application context when there is one,
 * under a lock on the singleton.
 */
package app.instantapp;

import android.content.Context;

import androidx.annotation.NonNull;

public final class PackageHelperHolder {

    public static final PackageHelperHolder INSTANCE = new PackageHelperHolder();

    public PackageHelper helper = null;

    @NonNull
    public static PackageHelper getHelper(@NonNull Context context) {
        PackageHelperHolder instance = INSTANCE;
        PackageHelper packageHelper;
        synchronized (instance) {
            // Only the first caller's context is used; once helper is set, later contexts are
            // ignored.
            if (instance.helper == null) {
                instance.helper = new PackageHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            packageHelper = instance.helper;
        }
        return packageHelper;
    }
}
