/*
 * Holds the ordered favourite templates and maps them to and from a JSON object of the form
 * {"favorites": [ ... ]}. Reading goes through TemplateItem.serialize for each element. Writing
 * emits a fixed set of item fields, so the output can be read back by the same constructor.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateFavorite {
    var list = mutableListOf<TemplateItem>()

    /**
     * A null reader leaves the list empty, the same result as the no-argument constructor.
     */
    constructor(jsonReader: JsonReader?) {
        jsonReader?.run {
            beginObject()
            while (hasNext()) {
                when (nextName()) {
                    "favorites" -> {
                        beginArray()
                        while (hasNext()) {
                            // Each array element is a full object consumed by
                            // TemplateItem.serialize, which leaves the reader at the next element.
                            list.add(TemplateItem().apply { serialize(jsonReader) })
                        }
                        endArray()
                    }
                }
            }
            endObject()
        }
    }

    constructor()

    /**
     * The values come from the item's getters, so "fileURL" is written as "", "thumbnailRes" as
     * the file name, and "templateRelativePath" as the computed folder. The "hash" and
     * "canLastUse" fields are not written.
     */
    private fun serializeFavoriteItem(writer: JsonWriter, item: TemplateItem) {
        writer.run {
            beginObject()
            name("name").value(item.name)
            name("fileName").value(item.fileName)
            name("color").value(item.color)
            name("key").value(item.key)
            name("isPlanner").value(item.isPlanner)
            name("fileHash").value(item.fileHash)
            name("copyright").value(item.copyright)
            name("fileURL").value(item.fileURL)
            name("templateRelativePath").value(item.templateRelativePath)
            name("thumbnailRes").value(item.thumbnailRes)
            name("thumbnailName").value(item.thumbnailName)
            name("orientation").value(item.orientation)
            name("size").value(item.size)
            name("contentId").value(item.contentId)
            name("updateTime").value(item.updateTime)
            name("contentSize").value(item.contentSize)
            name("subCategory").value(item.subCategory)
            endObject()
        }
    }

    /**
     * A null writer writes nothing at all; otherwise the list is written in its current order.
     */
    fun saveToJson(writer: JsonWriter?) {
        writer?.run {
            beginObject()
            name("favorites")
            beginArray()
            list.forEach { serializeFavoriteItem(this, it) }
            endArray()
            endObject()
        }
    }
}
