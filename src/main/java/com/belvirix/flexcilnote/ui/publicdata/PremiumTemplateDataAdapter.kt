/*
 * Gson adapter that reads and writes a TemplateCategory as a JSON object with one member, an array
 * of item objects, using the streaming API field by field. read fills a new TemplateCategory with
 * one TemplateItem per array element. write emits the same twelve field names, in a fixed order,
 * for each item, so its output is the shape read expects.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class PremiumTemplateDataAdapter :
    TypeAdapter<TemplateCategory>() {

    /**
     * Never returns null: a null reader yields an empty category.
     */
    override fun read(reader: JsonReader?): TemplateCategory {
        val category = TemplateCategory()
        if (reader == null) {
            return category
        }
        // Any exception, including a JSON type that does not match a listed field's next call,
        // stops the read there; items added before it are kept and the partial category is still
        // returned.
        try {
            reader.beginObject()
            // The first member's name is consumed without being checked, so the value of whatever
            // member comes first must be the item array.
            reader.nextName()
            reader.beginArray()
            while (reader.hasNext()) {
                val item = TemplateItem()
                reader.beginObject()
                // Reads name/value pairs until the item's object ends. Names not listed below
                // have their value skipped.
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
                            else -> reader.skipValue()
                        }
                    }
                }
                reader.endObject()
                // An item is added only after its object closes, so a failure inside an item loses
                // that item.
                category.items.add(item)
            }
            reader.endArray()
            reader.endObject()
        } catch (e: Exception) {
        }
        return category
    }

    /**
     * Writes the items as an object each in the "items" array, the form read takes back.
     */
    override fun write(out: JsonWriter?, category: TemplateCategory?) {
        // A null writer or category emits nothing.
        if (out == null || category == null) {
            return
        }
        out.beginObject()
        // The member is written as "items"; read skips this name without checking it.
        out.name("items").beginArray()

        for (i in category.items.indices) {
            // item
            out.beginObject()
            out.name("hash").value((category.items[i] as TemplateItem).fileHash)
            out.name("canLastUse").value((category.items[i] as TemplateItem).canLastUse)
            out.name("isPlanner").value((category.items[i] as TemplateItem).isPlanner)
            out.name("size").value((category.items[i] as TemplateItem).size)
            out.name("orientation").value((category.items[i] as TemplateItem).orientation)
            out.name("fileName").value((category.items[i] as TemplateItem).fileName)
            out.name("name").value((category.items[i] as TemplateItem).name)
            out.name("key").value((category.items[i] as TemplateItem).key)
            out.name("color").value((category.items[i] as TemplateItem).color)
            out.name("updateTime").value((category.items[i] as TemplateItem).updateTime)
            out.name("contentSize").value((category.items[i] as TemplateItem).contentSize)
            out.name("subCategory").value((category.items[i] as TemplateItem).subCategory)
            out.endObject()
        }

        out.endArray()
        out.endObject()
    }

}
