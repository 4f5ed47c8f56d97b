package app.compat;

import android.content.pm.PackageManager;

public final class PackageFlags {
    public static PackageManager.PackageInfoFlags getPackageFlags() {
        // Flag 4096 is PackageManager.GET_PERMISSIONS, so requested permissions are filled in.
        return PackageManager.PackageInfoFlags.of(4096L);
    }
}
