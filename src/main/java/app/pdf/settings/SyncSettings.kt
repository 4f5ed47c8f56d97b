/*
 * Holds cloud-sync preferences and writes them as JSON to the app config path, the file
 * AppSettings reads them from at start-up. Each setter updates its field and calls save, which
 * rewrites the whole object.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import geometry.FileStorage

class SyncSettings {
    @Expose
    @SerializedName("keepScreenOn")
    var keepScreenOn: Boolean = true
        private set

    @Expose
    @SerializedName("autoSyncBehavior")
    var autoSyncBehavior: Int = AutoSyncBehavior.ONLY_WIFI.value
        private set

    /**
     * The JSON key is spelled differently from the property and must stay as written for existing
     * files to be read.
     */
    @Expose
    @SerializedName("lastestGoogleDriveFolderName")
    var latestGoogleDriveFolderName: String = "NoteApp Sync"
        private set

    @Expose
    @SerializedName("showCloudSyncFMCToast")
    var showCloudSyncFmcToast: Boolean = true
        private set

    fun setAutoSyncBehavior(autoSyncBehavior: AutoSyncBehavior) {
        this.autoSyncBehavior = autoSyncBehavior.value
        save()
    }

    fun isKeepScreenOn(): Boolean = keepScreenOn

    fun setKeepScreenOn(enabled: Boolean) {
        keepScreenOn = enabled
        save()
    }

    /** Whether sync messages from the cloud are shown as toasts. */
    fun isNotificationEnabled(): Boolean = showCloudSyncFmcToast

    fun setShowCloudSyncFmcToast(enabled: Boolean) {
        showCloudSyncFmcToast = enabled
        save()
    }

    /**
     * Unlike the other setters here, this one skips the write when the name is unchanged.
     */
    fun setLatestGoogleDriveFolderName(name: String) {
        if (latestGoogleDriveFolderName == name) return
        latestGoogleDriveFolderName = name
        save()
    }

    fun save() {
        val path = StoragePaths.platformSettingPath
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = StoragePaths.appConfigPath
        val gson = Gson()
        val writer = FileStorage.helper.createWriter(filePath)
        try {
            gson.toJson(this, writer)
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try { writer.close() } catch (e: Exception) { e.printStackTrace() }
        }
    }

    enum class AutoSyncBehavior(val value: Int) {
        ONLY_WIFI(0),
        ALWAYS(1)
    }
}
