/*
 * Keeps the file manager's per-screen list preferences (sort order, grid or list view, content
 * filter) and persists them as JSON at the fm config path. Each setter compares with the current
 * value and returns early when nothing changed. Otherwise it assigns and calls save, which writes
 * the whole object. AppSettings reads the same file back at start-up.
 */
package app.pdf.settings

import app.callbacks2.ViewType
import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import app.filemanager.option.AnalyticsEvent
import app.filemanager.option.AnnotationScope
import app.filemanager.option.DocumentSortType

class DocumentSettings {
    /**
     * The SerializedName strings are the JSON keys in the saved file, so renaming a property is
     * harmless. Changing a key makes existing files fall back to the default for that field,
     * because Gson builds the object with this class's no-argument constructor before filling in
     * the keys it finds.
     */
    @Expose
    @SerializedName("documentItemSortType")
    var documentSortType: DocumentSortType = DocumentSortType.MODIFIED_U
        /**
         * The private setters route writes through the methods below, which persist them; Gson
         * sets the backing fields by reflection when loading.
         */
        private set

    @Expose
    @SerializedName("documentGridViewMode")
    var documentViewMode: ViewType = ViewType.VIEWTYPE_GRID
        private set

    @Expose
    @SerializedName("documentFilterType")
    var documentFilterType: AnnotationScope = AnnotationScope.ALL
        private set

    @Expose
    @SerializedName("trashItemSortType")
    var trashSortType: DocumentSortType = DocumentSortType.MODIFIED_U
        private set

    @Expose
    @SerializedName("trashGridViewMode")
    var trashViewMode: ViewType = ViewType.VIEWTYPE_GRID
        private set

    @Expose
    @SerializedName("recentFavoriteGridViewMode")
    var recentFavoriteViewMode: ViewType = ViewType.VIEWTYPE_GRID
        private set

    @Expose
    @SerializedName("contentDownloadItemSortType")
    var contentDownloadSortType: AnalyticsEvent = AnalyticsEvent.NAME_U
        private set

    fun setContentDownloadSortType(type: AnalyticsEvent) {
        if (contentDownloadSortType == type) return
        contentDownloadSortType = type
        save()
    }

    /**
     * Reports whether the filter changed, so callers can refresh only then: setting ALL while ALL
     * is stored returns false and writes nothing.
     */
    fun setDocumentFilterType(filterType: AnnotationScope): Boolean {
        if (documentFilterType == filterType) return false
        documentFilterType = filterType
        save()
        return true
    }

    // The library's content-type filter, under the names the documents screen uses.
    fun getFilter(): AnnotationScope = documentFilterType

    fun setFilter(filter: AnnotationScope): Boolean = setDocumentFilterType(filter)

    fun setDocumentViewMode(viewType: ViewType) {
        if (documentViewMode == viewType) return
        documentViewMode = viewType
        save()
    }

    fun setDocumentSortType(type: DocumentSortType) {
        if (documentSortType == type) return
        documentSortType = type
        save()
    }

    fun setRecentFavoriteViewMode(viewType: ViewType) {
        if (recentFavoriteViewMode == viewType) return
        recentFavoriteViewMode = viewType
        save()
    }

    fun setTrashViewMode(viewType: ViewType) {
        if (trashViewMode == viewType) return
        trashViewMode = viewType
        save()
    }

    fun setTrashSortType(type: DocumentSortType) {
        if (trashSortType == type) return
        trashSortType = type
        save()
    }

    /**
     * Creates the platform settings directory first so the writer has somewhere to create the
     * config file.
     */
    fun save() {
        val path = StoragePaths.platformSettingPath
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = StoragePaths.getFmConfigPath()
        val gson = Gson()
        // The writer is opened outside the try, so an exception from opening reaches the caller;
        // it is closed whether or not serialization succeeds.
        val writer = FileStorage.helper.createWriter(filePath)
        try {
            gson.toJson(this, writer)
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                writer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
