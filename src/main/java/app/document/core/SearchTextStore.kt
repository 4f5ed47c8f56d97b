/*
 * Persists a list of search texts with Gson, using JBelvirixSearchTextListAdapter for the whole
 * object, in a file under the user's Documents folder. markRecent moves a text to the end of the
 * list, or appends it if it is new, and saves right away. load replaces the list only when the
 * file exists and parses; otherwise the current list is kept.
 */
package app.document.core

import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.data.JBelvirixSearchTextListAdapter
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import java.io.FileReader

class SearchTextStore {
    @SerializedName("SearchText")
    @Expose
    var keys: MutableList<String> = ArrayList()
        private set

    /** The stored texts, newest first, as the search history list edits them. */
    val entries: MutableList<String> get() = keys

    fun markRecent(fileItemKey: String) {
        // For example, keys [a, b, c] with markRecent("a") become [b, c, a], and a new text d
        // becomes [a, b, c, d].
        val existing = keys.firstOrNull { it == fileItemKey }
        if (existing != null) {
            keys.remove(existing)
        }
        keys.add(fileItemKey)
        save()
    }

    fun load() {
        val path = getFilePath()
        val file = File(path)
        if (file.isFile && file.exists()) {
            val gson = GsonBuilder().registerTypeAdapter(SearchTextStore::class.java, JBelvirixSearchTextListAdapter()).create()
            val fr = FileReader(path)
            try {
                // If parsing throws, the previous keys stay in place.
                keys = gson.fromJson(fr, SearchTextStore::class.java).keys
            } catch (e: Exception) {
            } finally {
                fr.close()
            }
        }
    }

    fun save() {
        val path = getFilePath()
        val gson = GsonBuilder().registerTypeAdapter(SearchTextStore::class.java, JBelvirixSearchTextListAdapter()).create()
        // An exception from createWriter is not caught here and reaches the caller. Only writing
        // errors are swallowed.
        val bw = FileStorage.helper.createWriter(path)
        try {
            gson.toJson(this, bw)
            bw.flush()
            // The writer is always closed; an exception during writing is otherwise ignored.
        } catch (e: Exception) {
        } finally {
            bw.close()
        }
    }

    companion object {
        /**
         * The path is built from userFilesPath, so it depends on that value when called.
         */
        fun getFilePath(): String {
            val userFilesPath = StoragePaths.userFilesPath
            val documentPath = "$userFilesPath/Documents"
            return "$documentPath/searchtext.list.nosync"
        }
    }
}
