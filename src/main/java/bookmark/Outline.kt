/*
 * Models a node of a document outline tree with a name, a page link, an action type and child
 * nodes, which Gson writes and reads as nested JSON through the @Expose fields only. OutlineUtil
 * writes a list of root nodes to a file, loads such a list back, and searches the tree by key.
 * pageNumber stays out of the JSON, so it holds a value only after it is set in memory through the
 * constructor or update.
 */
package bookmark

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.FileStorage
import java.io.File
import java.io.FileReader
import java.io.StringWriter

class Outline(name: String, pageKey: String, actionType: Int, pageNumber: Int?) : Drawable2() {

    @Expose
    @SerializedName("name")
    @get:JvmName("nameValue")
    @set:JvmName("nameValue")
    var name: String = name
        private set

    @Expose
    @SerializedName("link")
    @get:JvmName("linkValue")
    @set:JvmName("linkValue")
    var link: String = pageKey
        private set

    @Expose
    @SerializedName("children")
    @get:JvmName("childrenValue")
    @set:JvmName("childrenValue")
    var children: MutableList<Outline> = ArrayList()

    @JvmField
    @Expose(serialize = false, deserialize = false)
    var pageNumber: Int? = pageNumber

    @Expose
    @SerializedName("actionType")
    var actionType: Int? = actionType
        private set

    /**
     * Replaces name, link and page number together, while actionType and children keep their
     * current values.
     */
    fun update(
        pn: Int?,
        name: String,
        pageKey: String
    ) {
        this.name = name
        this.link = pageKey
        this.pageNumber = pn
    }

    fun updateLink(newLink: String) {
        link = newLink
    }

    // The outline views read these both as properties and through accessor calls.
    fun getName(): String = name

    fun getLink(): String = link

    fun getChildren(): MutableList<Outline> = children

    fun setChildren(list: MutableList<Outline>) {
        children = list
    }

    object OutlineUtil {
        fun writeOutlines(
            docKey: String,
            outlineFilePath: String,
            outlines: MutableList<Outline>
        ) {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            val gson = gsonBuilder.create()
            // Any exception from serializing or writing is caught below and dropped, so callers
            // get no sign that the file was not written.
            try {
                val stringWriter = StringWriter()
                gson.toJson(outlines, stringWriter)
                val toJson = stringWriter.toString()
                // An empty serialized text removes an existing file instead of writing an empty
                // one.
                if (toJson.isEmpty()) {
                    val outlineFile = File(outlineFilePath)
                    if (outlineFile.exists()) outlineFile.delete()
                } else {
                    val writer = FileStorage.helper.createWriter(outlineFilePath)
                    try {
                        writer.write(toJson)
                        writer.flush()
                    } finally {
                        // The writer is closed whether or not write or flush throws.
                        writer.close()
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        fun readOutlines(outlinePath: String): ArrayList<Outline>? {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            val gson = gsonBuilder.create()
            val file = File(outlinePath)
            // A missing path or a directory gives null, and so do empty content, a parse error or
            // a read error.
            if (!file.isFile || !file.exists()) {
                return null
            }

            val reader = FileReader(outlinePath)
            return try {
                val outlines = gson.fromJson(reader, Array<Outline>::class.java)
                if (outlines != null) {
                    outlines.toCollection(ArrayList())
                } else null
            } catch (e: Exception) {
                null
            } finally {
                reader.close()
            }
        }

        /**
         * Searches depth-first, testing each node before its children and finishing those children
         * before the next sibling. For roots [A with child B, C], the order is A, B, C. It matches
         * on the inherited key, not on link, and returns the first hit or null.
         */
        fun findByKey(outlineKey: String, outlines: MutableList<Outline>?): Outline? {
            if (outlines != null) {
                var outline: Outline?
                for (o in outlines) {
                    if (o.key == outlineKey) {
                        return o
                    }
                    if (o.children.size > 0) {
                        outline = findByKey(outlineKey, o.children)
                        if (outline != null) {
                            return outline
                        }
                    }
                }
            }
            return null
        }
    }
}
