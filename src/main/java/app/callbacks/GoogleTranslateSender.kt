/*
 * Sends a piece of text to the translation app identified by its package id, or offers to open
 * that app's store page when the package is not found. onResult first asks the package manager for
 * the package. If it is found, it checks the text length, strips NUL characters and starts a
 * read-only PROCESS_TEXT activity limited to that package. If it is not found, it acts only when
 * the context is a WritingViewActivity: it shows a confirm dialog whose listener opens the store
 * link, then hides the soft keyboard.
 */
package app.callbacks

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.ValueHelpers
import androidx.fragment.app.FragmentActivity

import app.callbacks2.ProcessingResultListener
import app.compat.IntentWindowApi

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R

class GoogleTranslateSender(context: FragmentActivity) : StringCallback {

    private val context: Context = context
    private val playStoreUrl = "https://play.google.com/store/apps/details?id=com.google.android.apps.translate"
    private val installerPackage = "com.android.vending"
    /**
     * Longer texts are refused with a toast and nothing is sent; for example, 5001 characters
     * shows the limit message. The count is taken before NUL characters are removed, so they count
     * toward the limit.
     */
    private val maxTextLength = 5000

    override fun onResult(text: String) {
        val ctx = context
        // Stays false only when getPackageInfo throws NameNotFoundException, which is the sole
        // test for "not installed". On TIRAMISU and later,
        // IntentWindowApi.getDefaultPackageFlags() is passed instead of 0.
        var isInstalled = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo("com.google.android.apps.translate", IntentWindowApi.getDefaultPackageFlags())
            } else {
                ctx.packageManager.getPackageInfo("com.google.android.apps.translate", 0)
            }
            isInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (isInstalled) {
            if (text.length > maxTextLength) {
                Toast.makeText(ctx, R.string.translate_app_text_limit, Toast.LENGTH_SHORT).show()
                return
            }

            val cleanText = text.replace("\u0000", "")

            val intent = Intent()
                .setAction("android.intent.action.PROCESS_TEXT")
                .setType("text/plain")
                .putExtra("android.intent.extra.PROCESS_TEXT", cleanText)
                .putExtra("android.intent.extra.PROCESS_TEXT_READONLY", true)
            // Setting the package limits resolution to that one app, so no other PROCESS_TEXT
            // handler can receive the text. If the app has no matching activity, the exception is
            // only printed.
            intent.`package` = "com.google.android.apps.translate"

            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        } else {
            // With any other kind of context, nothing happens when the package is absent.
            val activity = ctx as? WritingViewActivity
            if (activity != null) {
                val listener = object : ProcessingResultListener {
                    override fun onStart() {}
                    // The listener's onComplete opens the store page with a VIEW intent bound to
                    // installerPackage; onStart and onDismiss do nothing.
                    override fun onComplete() {
                        val intent = Intent("android.intent.action.VIEW")
                        intent.data = Uri.parse(playStoreUrl)
                        intent.`package` = installerPackage
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                    override fun onDismiss() {}
                }

                activity.showConfirmDialog(
                    R.string.translate_app_install_title,
                    R.string.translate_app_install_msg,
                    R.string.install,
                    activity.resources.getColor(R.color.colorTextDeleteRed, null),
                    R.string.cancel,
                    null,
                    listener
                )

                // The keyboard is hidden after the dialog is requested; this step is skipped when
                // there is no root view or window token.
                val windowToken = activity.rootView?.windowToken
                if (windowToken != null) {
                    val inputMethodManager = ValueHelpers.systemService(
                        activity,
                        "context",
                        windowToken,
                        "windowToken",
                        "input_method",
                        "null cannot be cast to non-null type android.view.inputmethod.InputMethodManager"
                    ) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
    }
}
