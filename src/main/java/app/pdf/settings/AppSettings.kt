/*
 * Holds the app's settings objects as one process-wide singleton and loads them from JSON files
 * the first time the object is accessed. The init block fills syncSettings, documentSettings and
 * extraSettings in turn by reading each file at its StoragePaths location with Gson. It keeps a
 * default instance when a file is absent or its parse throws, then takes promotionState and
 * redDotState from their own loaders. SyncSettings, DocumentSettings, PromotionState and
 * RedDotState write themselves back through their own save methods, so this object mainly serves
 * reads.
 */
package app.pdf.settings

import app.filemanager.option.AnalyticsEvent

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import java.io.File
import java.io.FileReader

object AppSettings {
    @JvmField
    var documentSettings: DocumentSettings = DocumentSettings()

    /** Sort order of the downloadable-content list, kept in [documentSettings]. */
    fun getContentDownloadSortType(): AnalyticsEvent = documentSettings.contentDownloadSortType

    /**
     * Forwards to DocumentSettings, which writes its file only when the type actually changes.
     */
    fun setContentDownloadSortType(type: AnalyticsEvent) = documentSettings.setContentDownloadSortType(type)

    /** The library's content-type filter (all, PDFs, notes), kept in [documentSettings]. */
    fun getAnnotationScope(): app.filemanager.option.AnnotationScope = documentSettings.documentFilterType
    @JvmField
    var extraSettings: ExportSettings = ExportSettings()

    /** The import and export options, as the general settings page names them. */
    val globalSettings: ExportSettings get() = extraSettings
    @JvmField
    var syncSettings: SyncSettings = SyncSettings()
    @JvmField
    var promotionState: PromotionState = PromotionState()
    @JvmField
    var redDotState: RedDotState = RedDotState()

    /**
     * Each section first creates the platform settings directory if it is absent, so later saves
     * have a directory to write into.
     */
    init {
        AppUpdateInfo()

        var sync = SyncSettings()
        val genPath = StoragePaths.platformSettingPath
        val genFile = File(genPath)
        if (!genFile.exists()) {
            genFile.mkdirs()
        }
        val syncPath = StoragePaths.appConfigPath
        val syncTarget = File(syncPath)
        // A missing file or a parse exception leaves the default SyncSettings in place; the
        // exception is printed, not rethrown, and finally closes the reader either way.
        if (syncTarget.isFile && syncTarget.exists()) {
            val gson = Gson()
            val reader = FileReader(syncPath)
            try {
                sync = gson.fromJson(reader, SyncSettings::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                reader.close()
            }
        }
        syncSettings = sync

        var doc = DocumentSettings()
        val docGenPath = StoragePaths.platformSettingPath
        val docGenFile = File(docGenPath)
        if (!docGenFile.exists()) {
            docGenFile.mkdirs()
        }
        // This is the same path DocumentSettings.save writes, so changes made through its setters
        // are what is read back here on the next start.
        val docPath = StoragePaths.getFmConfigPath()
        val docTarget = File(docPath)
        if (docTarget.isFile && docTarget.exists()) {
            val gson = Gson()
            val reader = FileReader(docPath)
            try {
                doc = gson.fromJson(reader, DocumentSettings::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                reader.close()
            }
        }
        documentSettings = doc

        var extra = ExportSettings()
        val extraGenPath = StoragePaths.platformSettingPath
        val extraGenFile = File(extraGenPath)
        if (!extraGenFile.exists()) {
            extraGenFile.mkdirs()
        }
        val extraPath = StoragePaths.pdfOptConfigPath
        val extraTarget = File(extraPath)
        if (extraTarget.isFile && extraTarget.exists()) {
            val gson = Gson()
            val reader = FileReader(extraPath)
            try {
                extra = gson.fromJson(reader, ExportSettings::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                reader.close()
            }
        }
        extraSettings = extra

        // Both loaders handle their own directory creation, missing files and parse failures, and
        // RedDotState's loader may rewrite its file.
        promotionState = PromotionState.Loader.load()
        redDotState = RedDotState.Loader.load()

        AppUpdateInfo()
        val updateGenPath = StoragePaths.platformSettingPath
        val updateGenFile = File(updateGenPath)
        if (!updateGenFile.exists()) {
            updateGenFile.mkdirs()
        }
        val updatePath = StoragePaths.diaryUpdateConfigPath
        val updateTarget = File(updatePath)
        if (updateTarget.isFile && updateTarget.exists()) {
            val gson = Gson()
            val reader = FileReader(updatePath)
            try {
                val info: AppUpdateInfo = gson.fromJson(reader, AppUpdateInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                reader.close()
            }
        }
    }
}
