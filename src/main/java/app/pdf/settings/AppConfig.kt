/*
 * Keeps the app-wide search state in one singleton: the search text, the sort type, the annotation
 * scope, the search switches and three stores. On first access, init creates the documents
 * directory and loads the switches from the global search config file if it exists. It then builds
 * the stores. saveSettings writes the switches back to that same file. Several read-only names
 * return the same state for the search view model.
 */
package app.pdf.settings

import app.document.core.SearchTextStore
import app.drawing.model.StoragePaths
import com.google.gson.Gson
import geometry.FileStorage
import java.io.File
import java.io.FileReader
import app.filemanager.option.AnnotationScope
import app.filemanager.option.DocumentSortType

object AppConfig {

    /**
     * Holds the search text despite its name. setCurrentPath writes it, and searchKeyword and
     * currentPathNow read it.
     */
    var currentPath = ""
    var sortType = DocumentSortType.NAME_U
    @JvmField
    var currentScope = AnnotationScope.ALL
    var settings : SearchPreferences = SearchPreferences()
    val themeStore: SearchTextStore
    val toolStore : NeedSyncPages
    val fileStore : NeedSyncDocs

    /** The search switches as they are now. */
    val settingsSnapshot: SearchPreferences get() = settings

    /** Texts searched for before, newest first. */
    val searchHistory: SearchTextStore get() = themeStore

    fun setSearchingText(enabled: Boolean) = settings.setSearchingText(enabled)

    // The names the search view model reads the same state by.
    val searchKeyword: String get() = currentPath
    /**
     * The property currentPath already generates a JVM getCurrentPath, so this function needs
     * another JVM name to avoid a signature clash; Java callers see it as currentPathNow.
     */
    @JvmName("currentPathNow") fun getCurrentPath(): String = currentPath
    val searchOption: SearchPreferences get() = settings
    val searchScope: AnnotationScope get() = currentScope
    /** Documents whose search rows must be rebuilt. */
    val globalSearchNeedDocSyncList: NeedSyncDocs get() = fileStore
    fun setSearchingAnno(enabled: Boolean) = settings.setSearchingAnno(enabled)

    /** The text being searched for. */
    @JvmName("setCurrentPathText")
    fun setCurrentPath(text: String) {
        currentPath = text
    }

    /**
     * Writes errors are printed and swallowed, and the writer is closed in every case; the
     * in-memory settings stay as they are either way.
     */
    fun saveSettings() {
        val writer = FileStorage.helper.createWriter(StoragePaths.globalSearchConfigPath())
        try {
            Gson().toJson(settings, writer)
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writer.close()
        }
    }

    init {

        // This default remains in place when no config file exists or when reading the file fails.
        settings = SearchPreferences()

        val documentPath = StoragePaths.documentsPath
        val documentFile = File(documentPath)
        if (!documentFile.exists()) {
            documentFile.mkdirs()
        }

        val settingsPath = StoragePaths.globalSearchConfigPath()

        val settingFile = File(settingsPath)
        if (settingFile.isFile && settingFile.exists()) {
            val gson = Gson()
            val reader = FileReader(settingsPath)
            try {
                // If the file holds no JSON, fromJson yields null and the cast throws. The catch
                // then keeps the default, just as it does for malformed content.
                settings = gson.fromJson(reader, SearchPreferences::class.java) as SearchPreferences
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                reader.close()
            }
        }

        // The stores are created last; every val without an initializer must be assigned here
        // before the object can be used.
        themeStore = SearchTextStore()
        toolStore = NeedSyncPages()
        fileStore = NeedSyncDocs()
    }
}
