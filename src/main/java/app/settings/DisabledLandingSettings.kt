package app.settings

import app.drawing.model.StoragePaths
import androidx.collection.ArraySet as CompactSet
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File

/**
 * The set persists names added via setFlag. Nothing here ever removes a name.
 */
class DisabledLandingSettings {
    @SerializedName("disabledShowList")
    @Expose
    private var disabledShowList: MutableSet<String> = CompactSet()

    /** Whether the landing named [landingUIName] was shown already (and so stays off). */
    fun isFlagSet(landingUIName: String): Boolean {
        return disabledShowList.contains(landingUIName)
    }

    /**
     * Records the landing as shown and saves the list.
     *
     * Adding a duplicate still rewrites the file. The writer is opened outside the try, so a
     * failure to open it propagates to the caller.
     */
    fun setFlag(landingUIName: String) {
        disabledShowList.add(landingUIName)
        val settingPath = StoragePaths.getPlatformSettingPath()
        val dir = File(settingPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val configPath = StoragePaths.getWritingLandingUiConfigPath()
        val gson = Gson()
        val fw = FileStorage.BitmapDecoder.openWriter(FileStorage.instance, configPath)
        try {
            gson.toJson(this, fw)
            fw.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fw.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
