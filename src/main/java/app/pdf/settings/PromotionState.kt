/*
 * Remembers the user's promotion and pop-up dismissal state as JSON at the promotion config path.
 * Loader.load builds it at start-up for AppSettings, and getInstance hands out that shared copy.
 * closeNoteEditPopup sets its flag and rewrites the entire object.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileReader
import geometry.FileStorage

class PromotionState {
    /**
     * Reading AppSettings.promotionState runs AppSettings' initialization on first use, which
     * loads every settings file before this returns.
     */
    companion object {
        /** The app's one promotion state, loaded with the other settings. */
        @JvmStatic
        fun getInstance(): PromotionState = AppSettings.promotionState
    }

    /**
     * Because closeNoteEditPopup serializes the whole object, every field, private ones included,
     * is written back with its loaded value instead of being reset.
     */
    @Expose
    @SerializedName("promotionPassTime")
    private var promotionPassTime: Long = 0L

    @Expose
    @SerializedName("promotionPassDay")
    private var promotionPassDay: Long = 0L

    @Expose
    @SerializedName("topBannerPassTime")
    private var topBannerPassTime: Long = 0L

    @Expose
    @SerializedName("topBannerPassDay")
    private var topBannerPassDay: Long = 0L

    @Expose
    @SerializedName("isNoteEditPopupClose")
    var isNoteEditPopupClose: Boolean = false
        private set

    @Expose
    @SerializedName("checkSconnInducePopupTime")
    private var checkSconnInducePopupTime: Long = 0L

    @Expose
    @SerializedName("isClickSconnDontSeeAWeekBtn")
    var isClickSconnDontSeeAWeekBtn: Boolean = false
        private set

    @Expose
    @SerializedName("checkSconnInducePopupDontSee")
    private var checkSconnInducePopupDontSee: Boolean = false

    /**
     * The flag is set before writing so the saved file records it. Write errors are swallowed, so
     * the in-memory flag can be true while the file still holds false.
     */
    fun closeNoteEditPopup() {
        isNoteEditPopupClose = true
        val path = StoragePaths.platformSettingPath
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = StoragePaths.promotionConfigPath
        val gson = Gson()
        val writer = FileStorage.helper.createWriter(filePath)
        try {
            gson.toJson(this, writer)
            writer.flush()
        } catch (_: Exception) {
        } finally {
            try {
                writer.close()
            } catch (_: Exception) {
            }
        }
    }

    object Loader {
        /**
         * A missing file or any parse exception gives a fresh default instance; finally closes the
         * reader even on the return paths.
         */
        fun load(): PromotionState {
            val instance = PromotionState()
            val path = StoragePaths.platformSettingPath
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val filePath = StoragePaths.promotionConfigPath
            val target = File(filePath)
            if (!target.isFile || !target.exists()) {
                return instance
            }

            val gson = Gson()
            val reader = FileReader(filePath)
            try {
                return gson.fromJson(reader, PromotionState::class.java)
            } catch (_: Exception) {
                return instance
            } finally {
                reader.close()
            }
        }
    }
}
