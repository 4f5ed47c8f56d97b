package androidx.activity

import android.content.pm.PackageManager

/** The shrinker's outlined helper under the short name its caller uses. */
object l_2 {
    /** Query flags on API 33+: only activities that take the default category, as below 33. */
    @JvmStatic
    fun a(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
}
