package device

import android.os.Build

/**
 * Device facts the text tools depend on: on Huawei devices selected text is looked up with the
 * HiTouch app instead of the translate app.
 */
object SharedListHolder {
    private fun isHuawei(): Boolean =
        Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) || Build.BRAND.equals("HUAWEI", ignoreCase = true)

    /** Whether to check that HiTouch is installed before offering it. */
    fun shouldCheckHitouch(): Boolean = isHuawei()

    /** Whether selected text goes to HiTouch rather than to the translate app. */
    fun shouldUseHiTouch(): Boolean = isHuawei()

    fun isHiTouchEnabled(): Boolean = isHuawei()

    /** Whether the text menu offers HiTouch translation (checked for installation first). */
    fun isHuaweiDevice(): Boolean = isHuawei()
}
