/*
 * Pairs one item with its ancestor keys and reads or writes that pair as JSON by hand, nesting the
 * item through FileItem's own streaming reader and writer.
 */
package app.fileitem

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Pairs an item with its ancestor keys, root first, as produced by getAncestorKeys().
 */
class ItemWithParents : ItemHolder {

    @SerializedName("parentInfo")
    @Expose
    var parentInfo: List<String> = mutableListOf()
        /**
         * Only this class can replace the list, and outside code reads it.
         */
        private set // Prevent external modification of the list

    constructor() : super()

    /**
     * The ancestor keys are taken once, here. Later moves of the item do not update them.
     */
    constructor(fileItem: FileItem) : super() {
        this.setItem(fileItem)
        parentInfo = fileItem.getAncestorKeys()
    }

    @Throws(IOException::class)
    constructor(reader: JsonReader?) : super() {
        if (reader == null) return
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "parentInfo" -> {
                    // The list is stored before it is filled, so the field ends up holding every
                    // key read.
                    val keys = mutableListOf<String>().also { this.parentInfo = it }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        keys.add(reader.nextString())
                    }
                    reader.endArray()
                }
                "item" -> {
                    // The item is rebuilt through FileItem's reader, but it gets no parent link
                    // from this.
                    this.setItem(FileItem(reader))
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Writes parentInfo first and then the item, though the reader accepts either order.
     */
    @Throws(IOException::class)
    fun write(writer: JsonWriter?) {
        if (writer == null) return
        writer.beginObject()

        writer.name("parentInfo")
        writer.beginArray()
        for (item in parentInfo) {
            writer.value(item)
        }
        writer.endArray()

        writer.name("item")
        this.getItem().writeJson(writer)

        writer.endObject()
    }
}
