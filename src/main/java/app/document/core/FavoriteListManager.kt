/*
 * Keeps the favourites as FileItem objects and stores them as JSON in favorites.list under the
 * user Documents folder, using a Gson instance with a custom adapter registered for
 * ItemListWrapper. load reads that file, swaps each stored item for the current FileItem that
 * DocumentManager returns, and drops items whose document is gone. addItem, removeItemAndSave and
 * update all save and then notify the listener. removeItem on its own only edits the list in
 * memory, so a caller that uses it directly must call save afterwards.
 */
package app.document.core

import android.util.Log
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.fileitem.ItemListWrapper
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentListAdapter
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import geometry.FileStorage
import java.io.File
import java.io.FileReader

class FavoriteListManager {
    /**
     * addItem and removeItemAndSave notify this listener; load notifies only through
     * removeItemAndSave, once per missing item.
     */
    @Expose(deserialize = false, serialize = false)
    var listener: FavoriteChangeListener? = null
    var items: MutableList<FileItem> = ArrayList()

    interface FavoriteChangeListener {
        fun onChanged()
    }

    companion object {
        fun favoritesFilePath(): String? {
            return String.format("%s/%s", documentsDirectory(), "favorites.list")
        }

        fun documentsDirectory(): String {
            return String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        }
    }

    /**
     * Every existing entry with the same key is removed first, so the item appears once, at the
     * end, e.g. [A,B,C] plus B gives [A,C,B]; the save then takes the current time as the file's
     * modification time.
     */
    fun addItem(item: FileItem) {
        val fileItemKey = item.key
        if (items.any { it.key == fileItemKey }) {
            removeItem(item.key)
        }
        items.add(item)
        save(false)
        listener?.onChanged()
    }

    fun load() {
        val filePath = favoritesFilePath()
        if (filePath != null) {
            val file = File(filePath)
            if (file.isFile && file.exists()) {
                val gsonBuilder = GsonBuilder()
                // save registers the same adapter, so the JSON this reads matches what save
                // writes.
                gsonBuilder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
                val gson = gsonBuilder.create()
                val fileReader = FileReader(filePath)
                // If parsing throws, items keeps its earlier contents (empty on a first load), the
                // reader is still closed, and the refresh below still runs.
                try {
                    val json = gson.fromJson<ItemListWrapper>(fileReader, ItemListWrapper::class.java)
                    items = json.items.toMutableList()
                } catch (e: java.lang.Exception) {
                } finally {
                    fileReader.close()
                }
            }
        }
        // Refresh stored items and collect the ones whose documents no longer exist
        val missingItems = ArrayList<FileItem>()
        val count = items.size
        // The loop walks by index so a fresher FileItem replaces the stored one in place and keeps
        // the order; missing items are only collected here and removed after the loop, so the
        // indices stay valid while it runs.
        for (index in 0..<count) {
            val fileItem = items.get(index)
            val fileItemKey = fileItem.key
            val findFileItem = DocumentManager.findFileItem(fileItemKey, true)
            if (findFileItem != null) {
                // Kotlin's != compares with equals, so an equal object that comes back is left in
                // place.
                if (findFileItem != fileItem) {
                    items.set(index, findFileItem)
                }
            } else {
                missingItems.add(fileItem)
            }
        }
        for (missingItem in missingItems) {
            // Each missing key causes its own save and notification, so three missing items give
            // three saves before the final one.
            removeItemAndSave(missingItem.key)
        }
        // Passing true keeps the file's earlier modification time after this refresh write.
        save(true)
    }

    fun removeItem(fileItemKey: String) {
        // The walk runs from the last index down to 0, so removeAt never shifts an entry that has
        // not been visited yet; every match is removed, e.g. [A,B,A] without A gives [B].
        var index = items.lastIndex
        if (0 <= index) {
            while (true) {
                val nextIndex = index - 1
                val fileItem = items.getOrNull(index)
                if (fileItem?.key == fileItemKey) {
                    items.removeAt(index)
                }
                if (0 > nextIndex) {
                    break
                }
                index = nextIndex
            }
        }
    }

    fun removeItemAndSave(fileItemKey: String) {
        removeItem(fileItemKey)
        save(false)
        listener?.onChanged()
    }

    /**
     * Creates the Documents folder if it is missing, then writes items wrapped in ItemListWrapper
     * as JSON; failures while creating the folder or writing are ignored.
     */
    fun save(preserveLastModified: Boolean) {
        val filePath = favoritesFilePath()
        if (filePath == null) {
            return
        }
        try {
            val file = File(documentsDirectory())
            if (!file.exists()) {
                file.mkdirs()
            }
        } catch (e: java.lang.Exception) {
        }
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = gsonBuilder.create()
        // Read before the writer is opened, because opening it replaces the modification time.
        val lastModifiedOrNull = FileStorage.helper.getLastModifiedOrNull(filePath)
        val writer = FileStorage.helper.createWriter(filePath)
        try {
            gson.toJson(ItemListWrapper(items), writer)
            writer.flush()
            writer.close()
            // Keep the previous modification time so a merged list is not seen as a new change
            if (preserveLastModified && lastModifiedOrNull != null) {
                val file2 = File(filePath)
                val lastModified = file2.lastModified()
                file2.setLastModified(lastModifiedOrNull)
                Log.d("okhttp sync", "save favlist merge lastmodified - " + lastModified + " -> " + file2.lastModified())
            }
        } catch (e: java.lang.Exception) {
        } finally {
            // Closing again in finally also covers the case where toJson throws before the close
            // in the try block; an exception from this second close is ignored.
            try {
                writer.close()
            } catch (e: java.lang.Exception) {
            }
        }
    }

    fun setChangeListener(listener: FavoriteChangeListener?) {
        this.listener = listener
    }

    /**
     * Brings the list in line with the item's favourite flag after it was changed: a favourite is
     * added (or moved to the end), otherwise it is removed. An unknown key removes any stale entry.
     */
    fun update(fileItemKey: String) {
        // If the key is unknown or the item is not a favourite, removeItemAndSave still saves and
        // notifies, even when the list held no such key.
        val item = DocumentManager.findFileItem(fileItemKey, true)
        if (item != null && item.isFavorite()) {
            addItem(item)
        } else {
            removeItemAndSave(fileItemKey)
        }
    }
}
