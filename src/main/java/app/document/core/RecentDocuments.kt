/*
 * Keeps the ordered list of recently opened document keys in memory and mirrors it to a JSON file
 * in the workspace settings folder. On first use, the list is loaded from that file. Keys whose
 * item is missing, is not a document or is not valid are then dropped. Adding, removing or
 * replacing keys writes the file again. Additions and removals are also reported to the listener,
 * but replacement is not.
 */
package app.document.core

import app.drawing.model.ItemState
import app.drawing.model.StoragePaths
import com.google.gson.Gson
import geometry.FileStorage
import java.io.File
import java.io.FileReader

object RecentDocuments {
    val recentKeys = ArrayList<String>()
    var listener: TextCallback? = null

    fun addKey(docKey: String) {
        // A key already in the list is ignored: it keeps its position, and neither the listener
        // nor a save is triggered.
        if (!recentKeys.contains(docKey)) {
            recentKeys.add(docKey)
            val value = listener
            if (value != null) {
                value.onFirst(docKey)
            }
            saveKeys()
        }
    }

    fun removeInvalidKeys() {
        // Keys are collected first and removed afterwards, because removing from recentKeys while
        // iterating it would throw ConcurrentModificationException. This method does not save the
        // list.
        val toRemove = ArrayList<String>()
        for (key in recentKeys) {
            // The keys are document keys.
            val item = app.pdf.session.CacheRegistry.findDocumentItem(key)
            if (item == null || !item.isDocument() || item.state != ItemState.valid) {
                toRemove.add(key)
            }
        }
        val iterator = toRemove.iterator()
        while (iterator.hasNext()) {
            recentKeys.remove(iterator.next())
        }
    }

    val count: Int
        get() {
            return recentKeys.size
        }

    @JvmName("countNow")
    fun getCount(): Int = count

    fun getKeyAt(index: Int): String? {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= recentKeys.size) {
            return null
        } else {
            return recentKeys[index]
        }
    }

    // Removes the key and returns the neighbouring key (next one, or the previous one when it was last).
    fun removeKey(docKey: String): String? {
        var found: String? = null
        var neighbour: String? = null
        for (idx in 0 until recentKeys.size) {
            val key = recentKeys[idx]
            if (key == docKey) {
                found = key
                // For keys [A, B, C], removing A or C returns B. Removing the only key returns
                // that same key, since targetIndex falls back to 0.
                var targetIndex = idx + 1
                if (targetIndex >= recentKeys.size) {
                    targetIndex = Math.max(0, idx - 1)
                }
                neighbour = recentKeys[targetIndex]
                break
            }
        }
        if (found != null) {
            recentKeys.remove(found)
            listener?.onSecond(docKey)

            saveKeys()
            return neighbour
        }
        // An unknown key changes nothing, calls no listener, skips the save and returns null.
        return null
    }

    fun saveKeys() {
        val userPath = StoragePaths.resolveUserPath("workspaceSetting")
        val dirFile = File(userPath)
        // The settings directory is created so the list file can be written inside it.
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        val listPath = StoragePaths.openedDocListPath()
        val gson = Gson()
        // Any exception while writing is swallowed, so the in-memory list stays as it is either
        // way.
        try {
            val writer = FileStorage.helper.createWriter(listPath)
            try {
                gson.toJson(recentKeys, writer)
                writer.flush()
            } finally {
                // Write errors are ignored; the writer is closed in every case.
                writer.close()
            }
        } catch (e: Exception) {
        }
    }

    fun replaceKeys(keys: List<String>) {
        recentKeys.clear()
        for (s in keys) {
            recentKeys.add(s)
        }
        saveKeys()
    }

    init {
        val settingPath = StoragePaths.resolveUserPath("workspaceSetting")
        val settingDir = File(settingPath)
        if (!settingDir.exists()) {
            settingDir.mkdirs()
        }
        val listPath = StoragePaths.openedDocListPath()
        val listFile = File(listPath)
        // When the file is absent, the list starts empty.
        if (listFile.isFile && listFile.exists()) {
            val gson = Gson()
            val reader = FileReader(listPath)
            try {
                val array = gson.fromJson(reader, Array<String>::class.java)
                val list = array.toMutableList()
                recentKeys.clear()
                for (key in list) {
                    recentKeys.add(key)
                }
                // Keys pruned here are not written back until the next save.
                removeInvalidKeys()
            } catch (e: Exception) {
            } finally {
                reader.close()
            }
        }
    }
}
