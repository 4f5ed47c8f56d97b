/*
 * Records which red-dot markers the user has confirmed, as a list of ids plus a format version,
 * stored as JSON at the red-dot config path. A RedDot counts as done when it is a confirmed leaf.
 * An inner node counts as done when every leaf that RedDot.collectLeaves finds under it is
 * confirmed. Loader.load discards stored data whose version is 2 or lower, and addRedDotConfirmId
 * appends an id and saves.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileReader
import geometry.FileStorage
import reddot.RedDot
import reddot.RedDotRegistry

class RedDotState {
    @Expose
    @SerializedName("redDotVersion")
    var redDotVersion: Int = 0
        private set

    @Expose
    @SerializedName("childRedDotConfirmIdList")
    private var childRedDotConfirmIdList: MutableList<String> = mutableListOf()

    /**
     * Stores the given list itself rather than a copy and does not save; Loader calls save right
     * after.
     */
    fun setChildRedDotConfirmIdList(list: ArrayList<String>) {
        childRedDotConfirmIdList = list
    }

    /**
     * 3 is the current format version; Loader treats anything at or below 2 as stale.
     */
    fun resetRedDotVersion() {
        redDotVersion = 3
    }

    // Done when every leaf under the pen toolbar erase red dot has been confirmed.
    fun isPenToolbarEraseRedDotDone(): Boolean {
        val target = RedDotRegistry.findRedDot("reddot_pentoolbar_erase")
        if (target == null) return true

        if (target.isLeaf) {
            return childRedDotConfirmIdList.contains(target.id)
        }

        // Both lists are collected from the same node, so the check passes only when every leaf id
        // is confirmed: with leaves x, y and z and only x and z confirmed, the count is 2, not 3,
        // and the result is false.
        val conditions = ArrayList<RedDot>()
        RedDot.collectLeaves(conditions, target)
        var satisfiedCount = 0
        val children = ArrayList<RedDot>()
        RedDot.collectLeaves(children, target)
        for (leaf in children) {
            if (childRedDotConfirmIdList.contains(leaf.id)) {
                satisfiedCount += 1
            }
        }
        return satisfiedCount == conditions.size
    }

    fun isRedDotRequestSatisfied(reqRedDot: RedDot): Boolean {
        if (reqRedDot.isLeaf) {
            return childRedDotConfirmIdList.contains(reqRedDot.id)
        }

        val conditions = ArrayList<RedDot>()
        RedDot.collectLeaves(conditions, reqRedDot)
        var satisfiedCount = 0
        val children = ArrayList<RedDot>()
        RedDot.collectLeaves(children, reqRedDot)
        for (leaf in children) {
            if (childRedDotConfirmIdList.contains(leaf.id)) {
                satisfiedCount += 1
            }
        }
        return satisfiedCount == conditions.size
    }

    fun save() {
        val path = StoragePaths.platformSettingPath
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = StoragePaths.redDotConfigPath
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

    /**
     * Ignores ids already present but writes the file on every call.
     */
    fun addRedDotConfirmId(redDotId: String) {
        if (!childRedDotConfirmIdList.contains(redDotId)) {
            childRedDotConfirmIdList.add(redDotId)
        }
        save()
    }

    object Loader {
        private var reloading = false

        fun load(): RedDotState {
            var instance = RedDotState()
            val path = StoragePaths.platformSettingPath
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val filePath = StoragePaths.redDotConfigPath
            val target = File(filePath)
            // With no file, the fresh state gets version 3 and is returned without being written.
            if (!target.isFile || !target.exists()) {
                instance.resetRedDotVersion()
                return instance
            }

            val gson = Gson()
            val reader = FileReader(filePath)
            try {
                instance = gson.fromJson(reader, RedDotState::class.java)
            } catch (_: Exception) {
            } finally {
                reader.close()
            }

            // Data from older versions is cleared, stored and read again.
            if (instance.redDotVersion <= 2) {
                instance.resetRedDotVersion()
                instance.setChildRedDotConfirmIdList(ArrayList())
                instance.save()
                if (!reloading) {
                    reloading = true
                    try {
                        instance = load()
                    } finally {
                        reloading = false
                    }
                }
            }

            return instance
        }
    }
}
