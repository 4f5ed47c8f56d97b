/*
 * Keeps an ordered list of (document key, page key) pairs that need syncing, stored as
 * syncpage.data in the GlobalSearch/syncdata directory. Loading and saving work like the document
 * list, but a pair that is added again moves to the end instead of being skipped.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileReader
import geometry.FileStorage

class NeedSyncPages {
    @Expose
    @SerializedName("needSyncPageKey")
    private var needSyncPageKey: MutableList<Pair<String, String>> = mutableListOf()

    val needSyncPageKeys: List<Pair<String, String>>
        get() = needSyncPageKey

    /**
     * Pairs compare by both keys, so with [(d1,p1), (d2,p2)] adding (d1,p1) yields [(d2,p2),
     * (d1,p1)]; the file is rewritten each time.
     */
    fun addNeedSyncPageKey(docKey: String, pageKey: String) {
        val value = Pair(docKey, pageKey)
        val existing = needSyncPageKey.find { it == value }
        if (existing != null) {
            needSyncPageKey.remove(existing)
        }
        needSyncPageKey.add(value)
        save()
    }

    fun load() {
        val syncDir = StoragePaths.userCachePath + "/" + "GlobalSearch"
        val syncPath = String.format("%s/%s", syncDir, "syncdata")
        val file = File(syncPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = String.format("%s/%s", syncPath, "syncpage.data")
        val target = File(filePath)
        if (!target.isFile || !target.exists()) {
            return
        }

        val gson = Gson()
        val reader = FileReader(filePath)
        try {
            val obj = gson.fromJson(reader, NeedSyncPages::class.java)
            needSyncPageKey = obj.needSyncPageKey
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            reader.close()
        }
    }

    /**
     * Clears the backing list in place, so a list already taken from needSyncPageKeys empties too.
     */
    fun clearNeedSyncPageKeys() {
        needSyncPageKey.clear()
        save()
    }

    fun save() {
        val syncDir = StoragePaths.userCachePath + "/" + "GlobalSearch"
        val syncPath = String.format("%s/%s", syncDir, "syncdata")
        val dir = File(syncPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val filePath = FileStorage.helper.joinPath(syncPath, "syncpage.data")
        val gson = Gson()
        // Creating the writer sits inside the outer try, so a failure to open the file is printed
        // rather than thrown to the caller.
        try {
            val writer = FileStorage.helper.createWriter(filePath)
            try {
                gson.toJson(this, writer)
                writer.flush()
            } finally {
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The property needSyncPageKeys already compiles to a JVM method getNeedSyncPageKeys(), so
     * this function needs another JVM name to avoid a clash; Java callers see it as
     * needSyncPageKeysNow().
     */
    @JvmName("needSyncPageKeysNow") fun getNeedSyncPageKeys(): List<Pair<String, String>> = needSyncPageKeys
    fun clear() = clearNeedSyncPageKeys()
}
