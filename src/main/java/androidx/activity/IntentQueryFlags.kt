package androidx.activity

import android.content.pm.PackageManager

/** The query flags the share chooser lists its target activities with. */
object IntentQueryFlags {
    /** Query flags on API 33+: only activities that take the default category, as below 33. */
    @JvmStatic
    fun defaultOnly(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
}
