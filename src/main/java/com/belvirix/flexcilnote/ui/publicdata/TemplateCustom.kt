/*
 * Holds the user's custom templates as an ordered list and converts it to and from a JSON object
 * whose only recognised key is "custom", an array of items. Reading hands each element to
 * TemplateItem.serialize, while writing emits every item field explicitly in serializeCustomItem,
 * so both sides must agree on field names.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateCustom {
    /**
     * Order matters: the controller inserts new templates at index 0 and moves items by index.
     */
    var list = mutableListOf<TemplateItem>()

    constructor()

    /**
     * A null reader yields an empty list; otherwise the reader must sit at the start of the root
     * object.
     */
    constructor(reader: JsonReader?) : this() {
        if (reader == null) return

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "custom" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val item = TemplateItem()
                        item.serialize(reader)
                        list.add(item)
                    }
                    reader.endArray()
                }
            }
        }

        reader.endObject()
    }

    fun saveToJson(writer: JsonWriter?) {
        if (writer == null) return

        writer.beginObject()
        writer.name("custom").beginArray()
        list.forEach {
            serializeCustomItem(writer, it)
        }
        writer.endArray()
        writer.endObject()
    }

    /**
     * Writes the same seventeen fields, in the same order, as
     * TemplateCategory.serializeTemplateItem.
     */
    private fun serializeCustomItem(writer: JsonWriter, item: TemplateItem) {
        writer.beginObject()
        writer.name("name").value(item.name)
        writer.name("fileName").value(item.fileName)
        writer.name("color").value(item.color)
        writer.name("key").value(item.key)
        writer.name("isPlanner").value(item.isPlanner)
        writer.name("fileHash").value(item.fileHash)
        writer.name("copyright").value(item.copyright)
        writer.name("fileURL").value(item.fileURL)
        writer.name("templateRelativePath").value(item.templateRelativePath)
        writer.name("thumbnailRes").value(item.thumbnailRes)
        writer.name("thumbnailName").value(item.thumbnailName)
        writer.name("orientation").value(item.orientation)
        writer.name("size").value(item.size)
        writer.name("contentId").value(item.contentId)
        writer.name("updateTime").value(item.updateTime)
        writer.name("contentSize").value(item.contentSize)
        writer.name("subCategory").value(item.subCategory)
        writer.endObject()
    }
}
