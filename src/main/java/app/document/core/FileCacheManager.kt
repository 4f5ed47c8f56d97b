/*
 * Keeps a most-recent-first list of document keys, stored as JSON in recent.list.nosync under the
 * user Documents folder. Gson, with a custom adapter registered for FileCacheManager itself,
 * writes this whole object in save; load reads a temporary FileCacheManager and takes over its key
 * list. addKey moves a key to the front, load drops keys whose document is gone, and addKey and
 * clear notify the listener. Several later members are other names for the same operations.
 */
package app.document.core

import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.data.JBelvirixRecentListAdapter
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import java.io.FileReader

class FileCacheManager {
    @Expose(deserialize = false, serialize = false)
    var listener: CacheListener? = null

    /**
     * The newest key is at index 0. getRecentKeys and recentPaths return this same list, so a
     * caller's edits change it directly without saving.
     */
    @Expose
    @SerializedName("listKeys")
    private var recentKeys: MutableList<String> = ArrayList()

    interface CacheListener {
        fun onChanged()
    }

    companion object {
        fun recentListFilePath(): String? {
            return String.format("%s/%s", documentsDirectory(), "recent.list.nosync")
        }

        fun documentsDirectory(): String {
            return String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        }
    }

    /**
     * Only the first earlier copy is removed before the key goes to the front, e.g. [b,a,c] plus c
     * gives [c,b,a]; the list is then saved and the listener notified.
     */
    fun addKey(fileItemKey: String) {
        removeKey(fileItemKey)
        recentKeys.add(0, fileItemKey)
        save()
        listener?.onChanged()
    }

    fun getRecentKeys(): MutableList<String> {
        return recentKeys
    }

    /**
     * Replaces the list reference without saving or notifying.
     */
    fun setRecentKeys(recentKeys: ArrayList<String>) {
        this.recentKeys = recentKeys
    }

    fun load() {
        val recentListFilePath = recentListFilePath()
        if (recentListFilePath != null) {
            val file = File(recentListFilePath)
            if (file.isFile && file.exists()) {
                val gsonBuilder = GsonBuilder()
                gsonBuilder.registerTypeAdapter(FileCacheManager::class.java, JBelvirixRecentListAdapter())
                val gson = gsonBuilder.create()
                val fileReader = FileReader(recentListFilePath)
                try {
                    // If the file parses to null, the cast throws and the catch leaves recentKeys
                    // unchanged, as it does for a parse error.
                    recentKeys = (gson.fromJson<FileCacheManager?>(fileReader, FileCacheManager::class.java) as FileCacheManager).recentKeys

                } catch (e: java.lang.Exception) {
                } finally {
                    fileReader.close()
                }
            }
        }
        // Drop keys whose documents no longer exist
        val missingKeys = ArrayList<String>()
        val size = recentKeys.size
        // Missing keys are collected first and removed after the loop, so the list does not change
        // while it is iterated; removeAll drops every copy of each key.
        for (index in 0..<size) {
            val key = recentKeys.get(index)
            if (DocumentManager.findFileItem(key, true) == null) {
                missingKeys.add(key)
            }
        }
        recentKeys.removeAll(missingKeys)
        // load always saves, even when nothing was read, and never notifies the listener.
        save()
    }

    /**
     * Only the first matching entry is removed; a null key matches nothing because the list holds
     * only non-null strings.
     */
    fun removeKey(key: String?) {
        val found = recentKeys.firstOrNull { it == key }
        if (found != null) {
            recentKeys.remove(found)
        }
    }

    /**
     * Creating the folder and writing the file share one try block, so any failure there is
     * ignored; the writer is closed in finally.
     */
    fun save() {
        val recentListFilePath = recentListFilePath()
        if (recentListFilePath == null) {
            return
        }
        try {
            val documentsDirectory = documentsDirectory()
            val file = File(documentsDirectory)
            if (!file.exists()) {
                file.mkdirs()
            }
            val gsonBuilder = GsonBuilder()
            gsonBuilder.registerTypeAdapter(FileCacheManager::class.java, JBelvirixRecentListAdapter())
            val gson = gsonBuilder.create()
            val writer = FileStorage.helper.createWriter(recentListFilePath)
            try {
                // Writes this object through the registered adapter, the same form that load reads
                // back.
                gson.toJson(this, writer)
                writer.flush()
            } finally {
                writer.close()
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /** Empties the recent list (its "remove all"); see [clear]. */
    fun invalidate() = clear()

    /**
     * Empties the list, then saves and notifies, unlike markKey, which does neither.
     */
    fun clear() {
        recentKeys.clear()
        save()
        listener?.onChanged()
    }

    /** The live list of recent keys, newest first. */
    val recentPaths: MutableList<String> get() = recentKeys

    /** Callers' name for [listener]. */
    var cacheListener: CacheListener?
        get() = listener
        set(value) {
            listener = value
        }

    /** Takes the key off the recent list; [flush] writes the change. */
    fun markKey(fileItemKey: String?) = removeKey(fileItemKey)

    /**
     * Same as save; markKey needs it to make its removal lasting.
     */
    fun flush() = save()
}
