/*
 * Sends text as a read-only PROCESS_TEXT intent to one app identified by its package id, and does
 * nothing when the package manager cannot find that package.
 */
package app.callbacks

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.fragment.app.FragmentActivity

import app.compat.IntentWindowApi

class HiTouchSender(context: FragmentActivity) : StringCallback {

    private val context: Context = context

    override fun onResult(text: String) {
        val ctx = context
        // Set true only when getPackageInfo returns without NameNotFoundException. Unlike the
        // translate sender, there is no length limit and no install prompt.
        var isInstalled = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo("com.huawei.hitouch", IntentWindowApi.getDefaultPackageFlags())
            } else {
                ctx.packageManager.getPackageInfo("com.huawei.hitouch", 0)
            }
            isInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (isInstalled) {
            // NUL characters are removed before the text goes into the extra; if no matching
            // activity is found, the exception is only printed.
            val cleanText = text.replace("\u0000", "")
            val intent = Intent()
                .setAction("android.intent.action.PROCESS_TEXT")
                .setType("text/plain")
                .putExtra("android.intent.extra.PROCESS_TEXT", cleanText)
                .putExtra("android.intent.extra.PROCESS_TEXT_READONLY", true)
            intent.`package` = "com.huawei.hitouch"
            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}
