/*
 * Defines a bookmark record that Gson maps to and from JSON through its @Expose fields only, plus
 * a reader that loads a JSON array of bookmarks from a file. Name and page key change only through
 * rename and updatePageKey, because their setters are private. The type is stored as the enum's
 * Int value rather than as the enum itself.
 */
package bookmark

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import java.io.File
import java.io.FileReader

class Bookmark(
    name: String,
    type: BookmarkType,
    pageKey: String
) : Drawable2() {

    enum class BookmarkType(val value: Int) {
        type_page(0),
        type_group(1)
    }

    @Expose
    @SerializedName("name")
    @get:JvmName("nameValue")
    @set:JvmName("nameValue")
    var name: String = name
        private set

    @Expose
    @SerializedName("type")
    private var type: Int = type.value

    @Expose
    @SerializedName("pageKey")
    @get:JvmName("pageKeyValue")
    @set:JvmName("pageKeyValue")
    var pageKey: String? = pageKey
        private set

    @Expose
    @SerializedName("children")
    private var children: MutableList<Bookmark>? = null

    // Callers read these both as properties and through accessor calls.
    fun getName(): String = name

    fun getPageKey(): String? = pageKey

    /** A bookmark marks a page: the bookmark list finds it by its page key (PageAnnotationManager.selectByUri). */
    override fun key(): String = pageKey ?: key

    fun rename(newName: String) {
        // Copies the characters, so the stored name is a new String instance rather than the
        // caller's reference.
        name = String(newName.toCharArray())
    }

    fun updatePageKey(updatePageKey: String) {
        pageKey = updatePageKey
    }

    object BookmarkReader {
        fun readBookmarks(bookmarkPath: String): ArrayList<Bookmark>? {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            val gson = gsonBuilder.create()
            val file = File(bookmarkPath)
            // isFile is already false for a missing path, so absent paths and directories both
            // return null here.
            if (!file.isFile || !file.exists()) {
                return null
            }
            val reader = FileReader(bookmarkPath)
            return try {
                // Gson returns null for empty content, which becomes a null result rather than an
                // empty list; any parse or read exception also gives null.
                val bookmarks = gson.fromJson(reader, Array<Bookmark>::class.java)
                if (bookmarks != null) {
                    bookmarks.toCollection(ArrayList())
                } else null
            } catch (e: Exception) {
                null
            } finally {
                reader.close()
            }
        }
    }
}
