/*
 * Stores the trash list, an ItemWithParentsListWrapper, as a bare JSON array. Each ItemWithParents
 * writes itself, and reading rebuilds the items from the reader one element at a time.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.fileitem

import app.fileitem.ItemWithParents
import app.fileitem.ItemWithParentsListWrapper
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JBelvirixDocumentTrashListAdapter: TypeAdapter<ItemWithParentsListWrapper?>() {
    override fun write(writer: JsonWriter?, value: ItemWithParentsListWrapper?) {
        // With no writer or no value, nothing is written at all, not even an empty array.
        if (writer == null || value == null) return

        writer.beginArray()
        for (item in value.items) {
            item.write(writer)
        }
        writer.endArray()
    }

    override fun read(reader: JsonReader?): ItemWithParentsListWrapper? {
        if (reader == null) return null

        val items = mutableListOf<ItemWithParents>()
        val wrapper = ItemWithParentsListWrapper(items)

        reader.beginArray()
        while (reader.hasNext()) {
            // Each constructor call must read exactly one array element. An empty array gives an
            // empty list.
            items.add(ItemWithParents(reader))
        }
        reader.endArray()

        return wrapper
    }
}
