/*
 * Tracks document keys that still need syncing for search, kept in a list that add keeps free of
 * duplicates and mirrored to syncdoc.data under the user cache's GlobalSearch/syncdata directory.
 * load replaces the in-memory list with the file's contents, and every add or remove rewrites the
 * whole file.
 */
package app.pdf.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileReader
import geometry.FileStorage

class NeedSyncDocs {
    @Expose
    @SerializedName("needSyncDocKey")
    private var needSyncDocKey: MutableList<String> = mutableListOf()

    /**
     * Returns the live backing list, not a copy, so later adds show through it until load swaps in
     * a new list.
     */
    val needSyncDocKeys: List<String>
        get() = needSyncDocKey

    /**
     * Keeps first-seen order and skips keys already present: with [a, b] stored, adding [b, c, c]
     * gives [a, b, c]; the file is saved even when nothing was added.
     */
    fun addNeedSyncDocKeys(list: ArrayList<String>) {
        for (key in list) {
            if (!needSyncDocKey.contains(key)) {
                needSyncDocKey.add(key)
            }
        }
        save()
    }

    /**
     * A missing file or a parse error leaves the current list untouched; the directory is created
     * either way.
     */
    fun load() {
        val syncDir = StoragePaths.userCachePath + "/" + "GlobalSearch"
        val syncPath = String.format("%s/%s", syncDir, "syncdata")
        val file = File(syncPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = String.format("%s/%s", syncPath, "syncdoc.data")
        val target = File(filePath)
        if (!target.isFile || !target.exists()) {
            return
        }

        val gson = Gson()
        val reader = FileReader(filePath)
        try {
            val obj = gson.fromJson(reader, NeedSyncDocs::class.java)
            needSyncDocKey = obj.needSyncDocKey
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            reader.close()
        }
    }

    /**
     * Removes one matching key if present and saves regardless.
     */
    fun removeNeedSyncDocKey(fileItemKey: String) {
        val target = needSyncDocKey.find { it == fileItemKey }
        if (target != null) {
            needSyncDocKey.remove(target)
        }
        save()
    }

    fun save() {
        val syncDir = StoragePaths.userCachePath + "/" + "GlobalSearch"
        val syncPath = String.format("%s/%s", syncDir, "syncdata")
        val dir = File(syncPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val filePath = FileStorage.helper.joinPath(syncPath, "syncdoc.data")
        val gson = Gson()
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

    // The names the search code reads the list by.
    val docKey: List<String> get() = needSyncDocKeys
    fun getNeedSyncPageKeys(): List<String> = needSyncDocKeys
    fun removeDocument(docKey: String) = removeNeedSyncDocKey(docKey)
}
