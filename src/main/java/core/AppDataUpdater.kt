package core

import android.content.Context
import android.os.Build
import android.util.Log
import app.drawing.model.StoragePaths
import java.io.File

/**
 * Copies the templates and planners bundled in the app's assets into the app's Assets folder,
 * once per app version, so a new version brings its new templates.
 */
object AppDataUpdater {
    private const val PREFS = "app_data_updater"
    private const val KEY_VERSION = "dataVersion"
    private val bundledFolders = listOf("Template", "Planner")

    @JvmStatic
    fun checkAndUpdate(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getLong(KEY_VERSION, -1L) == version) return
        try {
            for (folder in bundledFolders) {
                copyAssetDir(context, folder, File(StoragePaths.assetsPath, folder))
            }
            prefs.edit().putLong(KEY_VERSION, version).apply()
        } catch (e: Exception) {
            // Left for the next start to retry.
            Log.e("AppDataUpdater", "copying bundled data failed", e)
        }
    }

    private fun copyAssetDir(context: Context, assetPath: String, target: File) {
        val names = context.assets.list(assetPath) ?: return
        if (names.isEmpty()) return
        target.mkdirs()
        for (name in names) {
            val child = "$assetPath/$name"
            if (!context.assets.list(child).isNullOrEmpty()) {
                copyAssetDir(context, child, File(target, name))
            } else {
                context.assets.open(child).use { input -> File(target, name).outputStream().use { input.copyTo(it) } }
            }
        }
    }
}
