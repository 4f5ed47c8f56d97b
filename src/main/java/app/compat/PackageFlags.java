/*
 * Supplies the PackageInfoFlags used for package queries, built from the GET_PERMISSIONS bit
 * alone.
 */
package app.compat;

import android.content.pm.PackageManager;

public final class PackageFlags {
    public static PackageManager.PackageInfoFlags getPackageFlags() {
        // Requested permissions are filled in.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
