/*
 * Wraps a Context to answer package queries; isCallerInstantApp checks the Binder caller, using
 * the cached InstantAppChecker result for this process and a package-manager lookup by name for
 * any other caller.
 */
package app.instantapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import androidx.annotation.NonNull;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public final class PackageHelper {

    @NonNull
    public final Context context;

    public PackageHelper(@NonNull Context context) {
        this.context = context;
    }

    public final boolean isCallerInstantApp() {
        Context context = this.context;
        // A call from the same UID is treated as this app, so the cached check is reused instead
        // of a name lookup.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        }
        String nameForUid = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        // An unknown UID gives a null name, which yields false without asking the package manager.
        return nameForUid != null && context.getPackageManager().isInstantApp(nameForUid);
    }

    @ResultIgnorabilityUnspecified
    @NonNull
    public final ApplicationInfo getApplicationInfo(int flags, @NonNull String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @ResultIgnorabilityUnspecified
    @NonNull
    public final PackageInfo getPackageInfo(int flags, @NonNull String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
