/*
 * Holds the PDF import and export options and persists them as JSON. Each switch's setter stores
 * the value and then calls save, which rewrites the whole object to the PDF option config file, so
 * every single change costs one file write. exportType has a private setter and changes only
 * through setExportType or setExportMode, and both of those also save. The alias properties and
 * get/set methods further down go through the same setters, so changes made under those names are
 * saved as well.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import app.filemanager.option.ExportType

class ExportSettings {
    /**
     * The serialized name fixes the JSON key, so renaming the Kotlin property does not change the
     * key written to the file.
     */
    @SerializedName("useImportObjects")
    @Expose
    var useImportObjects = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("useImportIndexing")
    @Expose
    var useImportIndexing = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("importAnnotations")
    @Expose
    var importAnnotations = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("importDrawings")
    @Expose
    var importDrawings = true
        get() = field
        set(value) {
            field = value
            save()
        }


    @SerializedName("importImages")
    @Expose
    var importImages = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("importStickyNote")
    @Expose
    var importStickyNote = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("importTextboxes")
    @Expose
    var importTextboxes = true
        set(value) {
            field = value
            save()
        }
    /**
     * Stores the ExportType's int value, not the enum itself, and starts as EXPORT_FLATTEN's
     * value. The private setter does not save on its own, which is why both public setters call
     * save.
     */
    @SerializedName("exportType")
    @Expose
    var exportType = ExportType.EXPORT_FLATTEN.value
        private set

    @SerializedName("includeTextbox")
    @Expose
    var includeTextbox = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("includeImage")
    @Expose
    var includeImage = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("includeDrawing")
    @Expose
    var includeDrawing = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("includeStickyNote")
    @Expose
    var includeStickyNote = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("includePdfBackground")
    @Expose
    var includePdfBackground = true
        set(value) {
            field = value
            save()
        }

    @SerializedName("includeFigure")
    @Expose
    var includeFigure = true
        set(value) {
            field = value
            save()
        }


    fun save() {
        val platformSettingPath = StoragePaths.platformSettingPath
        val platformSetting = File(platformSettingPath)
        if (!platformSetting.exists()) {
            platformSetting.mkdirs()
        }
        val optConfigPath = StoragePaths.pdfOptConfigPath

        val gson = Gson() // Gson 인스턴스 생성
        val writer = FileStorage.helper.createWriter(optConfigPath)
        try {
            gson.toJson(this, writer)
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Close runs whether or not serialization succeeds.
            try { writer.close() } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Saves once after storing the value; setExportMode does the same for a raw int.
     */
    fun setExportType(exportType: ExportType) {
        this.exportType = exportType.value
        save()
    }

    // --- The import switches under the names the general settings page binds them by ---

    var isEnabledPdf: Boolean
        get() = useImportObjects
        set(value) { useImportObjects = value }
    /**
     * Each alias reads its backing switch and assigns through that switch's setter, so writing any
     * of these aliases triggers a save.
     */
    var isEnabledUseIndexing: Boolean
        get() = useImportIndexing
        set(value) { useImportIndexing = value }
    var isEnabledAnnotation: Boolean
        get() = importAnnotations
        set(value) { importAnnotations = value }
    var isEnabledDrawing: Boolean
        get() = importDrawings
        set(value) { importDrawings = value }
    var isEnabledImage: Boolean
        get() = importImages
        set(value) { importImages = value }
    var isEnabledStickyNote: Boolean
        get() = importStickyNote
        set(value) { importStickyNote = value }
    var isEnabledTextBox: Boolean
        get() = importTextboxes
        set(value) { importTextboxes = value }

    // --- The export options under the names the PDF export page uses ---

    fun getExportMode(): Int = exportType
    /**
     * Accepts any int without checking it against ExportType. isExportOptionEnabled treats every
     * value other than EXPORT_ORIGNAL's as off; for example, setExportMode(99) makes it return
     * false.
     */
    fun setExportMode(mode: Int) {
        exportType = mode
        save()
    }
    fun isTextboxIncluded(): Boolean = includeTextbox

    /** On: export the original document; off: flattened (page export passes the inverse as its flatten flag). */
    fun isExportOptionEnabled(): Boolean = exportType == ExportType.EXPORT_ORIGNAL.value
    /**
     * Passing true stores EXPORT_ORIGNAL's value and false stores EXPORT_FLATTEN's, each followed
     * by one save through setExportType.
     */
    fun setExportOptionEnabled(enabled: Boolean) =
        setExportType(if (enabled) ExportType.EXPORT_ORIGNAL else ExportType.EXPORT_FLATTEN)
    /**
     * Rewrites the file with the current values, even though each setter has already saved its own
     * change.
     */
    fun saveExportOptions() = save()
    /**
     * Assigns through the property setter, so this method and the other set...Included methods
     * each save immediately.
     */
    fun setTextboxIncluded(included: Boolean) { includeTextbox = included }
    fun isImageIncluded(): Boolean = includeImage
    fun setImageIncluded(included: Boolean) { includeImage = included }
    fun isStickyNoteIncluded(): Boolean = includeStickyNote
    fun setStickyNoteIncluded(included: Boolean) { includeStickyNote = included }
    fun isHandwritingIncluded(): Boolean = includeDrawing
    fun setHandwritingIncluded(included: Boolean) { includeDrawing = included }
    fun isPdfBackgroundIncluded(): Boolean = includePdfBackground
    fun setPdfBackgroundIncluded(included: Boolean) { includePdfBackground = included }
}
