package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class PremiumTemplateDataAdapter :
    TypeAdapter<TemplateCategory>() {

    /**
     * Never returns null: a null reader gives an empty category. Any parse exception is swallowed,
     * leaving whatever items were added before the error.
     */
    override fun read(reader: JsonReader?): TemplateCategory {
        val category = TemplateCategory()
        if (reader == null) {
            return category
        }
        try {
            reader.beginObject()
            reader.beginArray()
            while (reader.hasNext()) {
                val item = TemplateItem()
                // Reads name/value pairs until the enclosing container ends. Names not listed
                // below leave their value unconsumed.
                while (reader.hasNext()) {
                    reader.nextName()?.let {
                        when (it) {
                            "hash" -> item.fileHash = reader.nextString()
                            "canLastUse" -> item.canLastUse = reader.nextBoolean()
                            "isPlanner" -> item.isPlanner = reader.nextBoolean()
                            "size" -> item.size = reader.nextString()
                            "orientation" -> item.orientation = reader.nextInt()
                            "fileName" -> item.fileName = reader.nextString()
                            "name" -> item.name = reader.nextString()
                            "key" -> item.key = reader.nextString()
                            "color" -> item.color = reader.nextInt()
                            "updateTime" -> item.updateTime = reader.nextLong()
                            "contentSize" -> item.contentSize = reader.nextLong()
                            "subCategory" -> item.subCategory = reader.nextString()
                        }
                    }
                    // Adds the same item object once per field read, so one item with three fields
                    // appears in the list three times.
                    category.items.add(item)
                }
            }
            reader.endObject()
        } catch (e: Exception) {
        }
        return category
    }

    /**
     * Writes only the fields of items[0], so an empty item list throws IndexOutOfBoundsException,
     * and any item that is not a TemplateItem throws ClassCastException.
     */
    override fun write(out: JsonWriter?, category: TemplateCategory?) {
        if (out == null || category == null) {
            return
        }
        out.beginObject()
        out.beginArray()

        // item
        out.name("hash").value((category.items[0] as TemplateItem).fileHash)
        out.name("canLastUse").value((category.items[0] as TemplateItem).canLastUse)
        out.name("isPlanner").value((category.items[0] as TemplateItem).isPlanner)
        out.name("size").value((category.items[0] as TemplateItem).size)
        out.name("orientation").value((category.items[0] as TemplateItem).orientation)
        out.name("fileName").value((category.items[0] as TemplateItem).fileName)
        out.name("name").value((category.items[0] as TemplateItem).name)
        out.name("key").value((category.items[0] as TemplateItem).key)
        out.name("color").value((category.items[0] as TemplateItem).color)
        out.name("updateTime").value((category.items[0] as TemplateItem).updateTime)
        out.name("contentSize").value((category.items[0] as TemplateItem).contentSize)
        out.name("subCategory").value((category.items[0] as TemplateItem).subCategory)

        // The opened object and array are closed only when there is more than one item.
        val itemCount = category.items.size
        if (itemCount > 1) {
            out.beginArray()
            out.endObject()
        }
    }

}
