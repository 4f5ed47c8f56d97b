/*
 * Answers whether the app runs as an instant app, caching the package manager's answer in two
 * static fields keyed by the application context.
 */
package app.instantapp;

import android.content.Context;

import androidx.annotation.NonNull;

public final class InstantAppChecker {

    public static Context appContext;
    public static Boolean cachedResult;

    // Cached per application context
    public static synchronized boolean isInstantApp(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        if (cachedContext != null) {
            Boolean cached = cachedResult;
            if (cached != null && cachedContext == applicationContext) {
                return cached.booleanValue();
            }
        }
        // Reached on a first call or when the application context differs from the cached one; the
        // fresh query result then replaces both fields.
        cachedResult = null;
        Boolean result = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        cachedResult = result;
        appContext = applicationContext;
        return result.booleanValue();
    }
}
