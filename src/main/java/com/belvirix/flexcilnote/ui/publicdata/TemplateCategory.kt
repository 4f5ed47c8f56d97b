/*
 * Maps a template category to and from JSON through Gson's streaming reader and writer, alongside
 * the annotated items field. The secondary constructor consumes one JSON object and takes key,
 * name, isStandard and the items array in whatever order they appear, handing each array element
 * to TemplateItem.serialize. saveToJson writes the same four fields back and emits each item field
 * by field through serializeTemplateItem, so the item layout written here must stay readable by
 * TemplateItem.serialize.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateCategory() : NotePageConfigureCategory() {
    @SerializedName("items")
    @Expose
    var items: MutableList<TemplateItem> = mutableListOf()

    /**
     * A null reader leaves the category empty. Otherwise the reader must sit at the start of the
     * category object, and it is left just past that object's end.
     */
    constructor(reader: JsonReader?) : this() {
        if (reader == null) return

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "key" -> {
                    this.key = reader.nextString()
                }

                "name" -> {
                    this.name = reader.nextString()
                }

                "items" -> {
                    reader.beginArray()
                    // The loop ends only if TemplateItem.serialize consumes one element per pass;
                    // the array is then closed so the outer loop can continue with the next name.
                    while (reader.hasNext()) {
                        val item = TemplateItem()
                        item.serialize(reader)
                        items.add(item)
                    }
                    reader.endArray()
                }

                "isStandard" -> {
                    this.isStandard = reader.nextBoolean()
                }
            }
        }

        reader.endObject()
    }

    fun saveToJson(writer: JsonWriter?) {
        if (writer == null) return

        writer.beginObject()
        writer.name("key").value(this.key)
        writer.name("name").value(this.name)
        writer.name("isStandard").value(this.isStandard)
        // Items are written after the scalar fields; the reading constructor does not depend on
        // this order.
        writer.name("items").beginArray()
        items.forEach {
            serializeTemplateItem(writer, it)
        }
        writer.endArray()
        writer.endObject()
    }

    /**
     * Writes all seventeen fields of one item as a flat object; the same fields in the same order
     * are written by TemplateCustom's item writer.
     */
    fun serializeTemplateItem(out: JsonWriter, item: TemplateItem) {
        out.beginObject()
        out.name("name").value(item.name)
        out.name("fileName").value(item.fileName)
        out.name("color").value(item.color)
        out.name("key").value(item.key)
        out.name("isPlanner").value(item.isPlanner)
        out.name("fileHash").value(item.fileHash)
        out.name("copyright").value(item.copyright)
        out.name("fileURL").value(item.fileURL)
        out.name("templateRelativePath").value(item.templateRelativePath)
        out.name("thumbnailRes").value(item.thumbnailRes)
        out.name("thumbnailName").value(item.thumbnailName)
        out.name("orientation").value(item.orientation)
        out.name("size").value(item.size)
        out.name("contentId").value(item.contentId)
        out.name("updateTime").value(item.updateTime)
        out.name("contentSize").value(item.contentSize)
        out.name("subCategory").value(item.subCategory)
        out.endObject()
    }
}
