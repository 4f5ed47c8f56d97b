/*
 * Converts a top-level JSON array to and from an ItemListWrapper. Writing hands each item, in
 * order, to its own writeJson, and reading builds one FileItem per array element from the same
 * reader.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.fileitem

import app.fileitem.FileItem
import app.fileitem.ItemListWrapper
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JBelvirixDocumentListAdapter : TypeAdapter<ItemListWrapper>() {
    override fun write(writer: JsonWriter?, value: ItemListWrapper?) {
        if (writer == null || value == null) return

        writer.beginArray()
        for (item in value.items) {
            item.writeJson(writer)
        }
        writer.endArray()
    }

    override fun read(reader: JsonReader?): ItemListWrapper? {
        if (reader == null) return null

        val items = mutableListOf<FileItem>()
        val wrapper = ItemListWrapper(items)

        reader.beginArray()
        // Each FileItem constructor call must consume exactly one element, or hasNext and endArray
        // fall out of step. An empty array yields a wrapper around an empty list.
        while (reader.hasNext()) {
            items.add(FileItem(reader))
        }
        reader.endArray()

        return wrapper
    }
}
