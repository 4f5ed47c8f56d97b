/*
 * Builds the absolute file paths and reference URIs the app reads and writes. initPaths fills the
 * base folders from the Android Context, and the path members then build their strings from those
 * fields on every call. Nothing is cached, so results follow any later initPaths call. Most paths
 * sit under userFilesPath, belvirixPath, documentsPath or userCachePath. The URI helpers only
 * split and join strings and touch no files. initPaths must run first: before it, reading
 * cachePath throws, and the other bases are empty, so for example documentsPath reads
 * "/Documents".
 */
package app.drawing.model

import android.content.Context
import android.os.Environment
import android.util.Base64
import android.util.Pair
import geometry.FileStorage.BitmapDecoder

/**
 * ファイル保存パスの組み立て
 */
object StoragePaths {

    /**
     * Set only by initPaths; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var cachePath: String
    /** The app's cache folder on external storage; null when that storage is not available. */
    var externalCachePath: String? = null
    /**
     * Stays empty until initPaths runs, so any path derived from it before then starts at the
     * filesystem root.
     */
    var userFilesPath: String = ""
    var userCachePath: String = ""
    var belvirixPath: String = ""
    /**
     * Process-wide flag, so the PDF sweep in initPaths runs once per process even if initPaths is
     * called again.
     */
    var cacheCleaned = false

    /**
     * Prefers external app storage for each base and falls back to internal storage when the
     * external folder is unavailable.
     */
    fun initPaths(context: Context, userFileFolder: String) {
        externalCachePath = context.externalCacheDir?.absolutePath
        cachePath = context.externalCacheDir?.absolutePath ?: context.cacheDir.absolutePath
        // The per-user cache folder follows the same external-else-internal choice as cachePath,
        // joined with userFileFolder.
        userCachePath = BitmapDecoder.joinPath(context.externalCacheDir?.absolutePath ?: context.cacheDir.absolutePath, userFileFolder)

        val filesBase = context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
        // belvirixPath is the shared root; userFilesPath nests the per-user folder inside it, so
        // both change together on each initPaths call.
        belvirixPath = BitmapDecoder.joinPath(filesBase, "Belvirix")
        userFilesPath = BitmapDecoder.joinPath(belvirixPath, userFileFolder)

        val docsBase = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
            ?: context.filesDir.absolutePath
        val downloadPath = BitmapDecoder.joinPath(docsBase, userFileFolder)

        // StickerApp用共有パス
        val stickerAppBase = context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
        val stickerAppShared = BitmapDecoder.joinPath(stickerAppBase, "StickerPacksV2")

        // プロセス内で1回だけキャッシュ内のPDFファイルを削除
        if (!cacheCleaned) {
            // Set before the sweep so that a failing sweep is still not retried on the next call.
            cacheCleaned = true
            // Only top-level files in the internal cacheDir are checked, never the external cache
            // or subfolders. The extension test ignores case, so "a.PDF" is deleted. Any exception
            // silently ends the sweep.
            try {
                val cacheDir = context.cacheDir
                cacheDir.listFiles()?.forEach { file ->
                    if (file.isFile && file.absolutePath.substringAfterLast("/").substringAfterLast(".").equals("pdf", ignoreCase = true)) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {}
        }
    }

    // --- User Files ---

    fun accountPath(accountId: String): String {
        // URL-safe、パディング・改行なしの Base64 をフォルダ名にする
        val encoded = String(Base64.encode(accountId.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        // URL_SAFE encoding uses "-" and "_" in place of "+" and "/", so the encoded id never adds
        // a path level. For example, "abc" gives belvirixPath/belvirixEdustudy/YWJj.
        return "${resolveBelvirixPath("belvirixEdustudy")}/$encoded"
    }

    fun accountLogPath(accountId: String): String = "${accountPath(accountId)}/sslog"
    /**
     * Same result as accountLogPath.
     */
    fun getSslogPath(accountId: String): String = accountLogPath(accountId)

    /**
     * Recomputed on each read, so it tracks the current userFilesPath.
     */
    val documentsPath: String get() = resolveUserPath("Documents")
    val documentsListPath: String get() = "$documentsPath/documents.list"

    /** The folder holding every document's folder ([documentsPath]). */
    fun documentRootPath(): String = documentsPath
    /**
     * Assets live under the shared belvirixPath, not inside the per-user folder.
     */
    val assetsPath: String get() = resolveBelvirixPath("Assets")
    val templateAssetsPath: String get() = "$assetsPath/Template"
    val plannerAssetsPath: String get() = "$assetsPath/Planner"
    /** Folders the premium template importer extracts into (the template/planner assets). */
    fun getTemplatePath(): String = templateAssetsPath
    fun getPlannerPath(): String = plannerAssetsPath
    @get:JvmName("platformSettingPathValue")
    val platformSettingPath: String get() = resolveBelvirixPath("platformSetting/Android")
    /**
     * Builds the same string as resolveBelvirixPath("Configures/pen.list").
     */
    fun penListPath(): String {
        val configDirName = "Configures"
        return "$belvirixPath/$configDirName/pen.list"
    }

    // The pen manager's names for its settings files.
    fun getPenListPath(): String = penListPath()

    /**
     * Same result as figureListPath.
     */
    fun getShapeListPath(): String = figureListPath

    fun getResolvedPath(relativePath: String): String = resolveBelvirixPath(relativePath)

    /**
     * The leading dot makes the trash list a hidden file inside documentsPath.
     */
    fun trashListPath(): String = "$documentsPath/.trash.list"

    fun documentPdfAttachmentPath(documentKey: String): String =
        "$documentsPath/$documentKey/attachment/PDF"

    fun attachmentDirectory(documentKey: String): String = documentPdfAttachmentPath(documentKey)

    fun getDocumentObjectsPath(documentKey: String): String = documentObjectsPath(documentKey)

    fun documentObjectsPath(documentKey: String): String =
        "$documentsPath/$documentKey/objects"

    fun documentThumbnailPath(documentKey: String): String =
        "$documentsPath/$documentKey/thumbnail"

    /**
     * Unlike the other document paths, this one sits under userCachePath rather than
     * documentsPath.
     */
    fun documentFolderPath(documentKey: String): String =
        "$userCachePath/Documents/$documentKey"

    fun templateCachePath(fileName: String): String =
        "$userCachePath/Templates/$fileName"

    fun openedDocListPath(): String =
        "${resolveUserPath("workspaceSetting")}/openeddoc.list.nosync"

    // --- Specific Settings (.nosync) ---

    @get:JvmName("writingViewSettingPathValue")
    val writingViewSettingPath: String get() = "$userFilesPath/writingviewsetting.list.nosync"
    @get:JvmName("writingUiSettingPathValue")
    val writingUiSettingPath: String get() = "$userFilesPath/writinguisetting.list.nosync"
    @get:JvmName("writingLandingUiConfigPathValue")
    val writingLandingUiConfigPath: String get() = "$userFilesPath/flxWritingLandingUI.config.nosync"
    @get:JvmName("toolManagementConfigPathValue")
    val toolManagementConfigPath: String get() = "$userFilesPath/toolmanagement.config.nosync"
    /**
     * No static getter of this name exists in this object, so no JvmName rename is needed.
     */
    val pdfOptConfigPath: String get() = "$userFilesPath/pdfopt.config.nosync"

    val appConfigPath: String get() = "$userFilesPath/flexcilapp.config.nosync"
    val promotionConfigPath: String get() = "$userFilesPath/flexcilpromotion.config.nosync"
    val redDotConfigPath: String get() = "$userFilesPath/flexcilreddot.config.nosync"
    val diaryUpdateConfigPath: String get() = "$userFilesPath/flexcildiaryupdate.config.nosync"
    fun getFmConfigPath(): String = "$userFilesPath/filem.config.nosync"
    /**
     * Kept under documentsPath, unlike the other .nosync configs, which sit in userFilesPath.
     */
    fun globalSearchConfigPath(): String {
        return "$documentsPath/globalsearch.config.nosync"
    }

    // --- Tool Configs ---

    @get:JvmName("laserConfigPathValue")
    val laserConfigPath: String get() = "$userFilesPath/laser.config.nosync"
    @get:JvmName("eraserConfigPathValue")
    val eraserConfigPath: String get() = "$userFilesPath/eraser.config.nosync"

    fun lassoConfigPath(): String = "$userFilesPath/lasso.config.nosync"

    fun audioRecordingConfigPath(): String = "$userFilesPath/audiorecording.config.nosync"

    fun audioRecordingPath(audioKey: String): String {
        // Each recording gets its own folder named by its key. For example, key "a1" gives
        // userFilesPath/Recordings/a1/a1.flxa.
        return "${getAudioFolderPath(audioKey)}/${audioKey}.flxa"
    }

    fun getAudioFolderPath(audioKey: String): String {
        val basePath ="$userFilesPath/Recordings"
        return "${basePath}/${audioKey}"
    }

    // --- Lists ---

    val recentColorList: String get() = "$userFilesPath/recentcolor.list.nosync"
    val templateSubcategoryListPath: String get() = "$userFilesPath/template.subcategory.list.nosync"
    val recentThumbnailListPath: String get() = "$userFilesPath/thumbnailrecent.list.nosync"

    /**
     * The template and custom template lists sit in documentsPath, while the favorites list and
     * the other .nosync lists sit in userFilesPath.
     */
    val templateListPath: String get() = "$documentsPath/template.list"
    val favoriteTemplateListPath: String get() = "$userFilesPath/template.favorite.list.nosync"
    val customTemplateListPath: String get() = "$documentsPath/template.custom.list"
    val figureListPath: String get() = resolveBelvirixPath("Configures/shapeList.list")
    @get:JvmName("figurePresetPathValue")
    val figurePresetPath: String get() = resolveBelvirixPath("Configures/figurepreset.list")

    // --- User Custom Paths ---

    object UserCustomPaths {
        // These are relative fragments, to be joined onto a root folder by the caller.
        const val USER_CUSTOM_TEMPLATE_DIR = "Template/userCustom"
        const val USER_CUSTOM_THUMBNAIL_DIR = "Template Thumbnail/userCustom"

        /** The user-template folders relative to the assets and template roots, like "Template". */
        val userCustomTemplateDir: String get() = USER_CUSTOM_TEMPLATE_DIR
        val userCustomThumbnailDir: String get() = USER_CUSTOM_THUMBNAIL_DIR
    }

    // --- URI Helpers ---

    fun uriIdentifier(uri: String): String? {
        val belvirixUri = parseBelvirixUri(uri)
        val pathComponents = belvirixUri.second
        return pathComponents.getOrNull(1)
    }

    fun belvirixUri(pathComponents: List<String>, useFixedCapacity: Boolean): String {
        val scheme = if (useFixedCapacity) "belvirixRD" else "belvirixRS"
        val authority = "belvirix"
        val joinedPath = pathComponents.joinToString("/")
        return "$scheme://$authority/$joinedPath"
    }

    fun parseBelvirixUri(uri: String): Pair<Boolean, List<String>> {
        // Any occurrence of "belvirixRD" anywhere in the string sets the flag, not only in the
        // scheme; every other string reads as false.
        val useFixedCapacity = uri.contains("belvirixRD")
        // The scheme and host are never checked. A string with three or fewer slash-separated
        // parts gives an empty list, and any text after the third slash is taken as components.
        val uriParts = uri.split("/")
        val pathComponents = ArrayList<String>()
        val startIdx = 3 // scheme, empty part and host come first
        for (i in startIdx until uriParts.size) {
            pathComponents.add(uriParts[i])
        }
        // This is android.util.Pair: first holds the flag and second holds the components.
        return Pair(useFixedCapacity, pathComponents)
    }

    /** Page key of a reference URI: the component after the document key, or null if absent. */
    fun pageKeyFromUri(uri: String): String? = parseBelvirixUri(uri).second.getOrNull(1)

    /**
     * A null path passes straight through as null.
     */
    fun pageKeyFromPath(path: String?): String? = path?.let { pageKeyFromUri(it) }

    // --- Clipboard ---

    fun clipboardImagePath(): String {
        // Clipboard images are kept under the per-user cache, not the user files folder.
        val basePath ="$userCachePath/clipboard"
        return "$basePath/attachment/image"
    }

    // --- The getter forms the settings classes call (Kotlin and Java, statically) ---

    @JvmStatic fun getPlatformSettingPath(): String = platformSettingPath
    @JvmStatic fun getWritingViewSettingPath(): String = writingViewSettingPath
    @JvmStatic fun getWritingUiSettingPath(): String = writingUiSettingPath
    @JvmStatic fun getWritingLandingUiConfigPath(): String = writingLandingUiConfigPath
    @JvmStatic fun getToolManagementConfigPath(): String = toolManagementConfigPath
    @JvmStatic fun getLaserConfigPath(): String = laserConfigPath
    @JvmStatic fun getEraserConfigPath(): String = eraserConfigPath
    @JvmStatic fun getLassoConfigPath(): String = lassoConfigPath()
    @JvmStatic fun getFigurePresetPath(): String = figurePresetPath
    @JvmStatic fun getRecentColorListPath(): String = recentColorList
    @JvmStatic fun getAudioRecordingPath(audioKey: String): String = audioRecordingPath(audioKey)
    @JvmStatic fun getAudioRecordingConfigPath(): String = audioRecordingConfigPath()

    // --- Helpers ---

    fun resolveUserPath(relativePath: String): String {
        // Joins with a single "/" and does no normalizing, so a relativePath with a leading slash
        // produces "//" in the result.
        return "$userFilesPath/$relativePath"
    }

    fun resolveBelvirixPath(relativePath: String): String {
        // For example, "Configures/shapeList.list" resolves to
        // belvirixPath/Configures/shapeList.list.
        return "$belvirixPath/$relativePath"
    }

}
