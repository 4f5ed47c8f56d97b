/*
 * Holds the list of sub-categories built either from JSON or from a PremiumCategoryTemplate.
 * saveToJson writes {"categories": [ ... ]}, where each entry holds contents, title, priority and
 * id. The JSON constructor reads that same outer shape back, leaving each entry's fields to
 * SubCategoryItem.serialize.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import app.premium2.PremiumCategoryTemplate

class TemplateSubCategory {

    var categories = mutableListOf<SubCategoryItem>()

    /**
     * A null reader leaves the category list empty.
     */
    constructor(jsonReader: JsonReader?) {
        jsonReader?.run {
            beginObject()
            while (hasNext()) {
                when (nextName()) {
                    "categories" -> {
                        beginArray()
                        while (hasNext()) {
                            val item = SubCategoryItem()
                            item.serialize(jsonReader)
                            categories.add(item)
                        }
                        endArray()
                    }
                    else -> {}
                }
            }
            endObject()
        }
    }

    /**
     * Copies contents into a new mutable list for each category, so later edits here do not change
     * the source's list.
     */
    constructor(data: PremiumCategoryTemplate) {
        data.categories.forEach { item ->
            categories.add(
                SubCategoryItem(item.contents.toMutableList(), item.title, item.priority, item.id)
            )
        }
    }

    /**
     * Writes the contents strings as an array first, then title, priority and id as plain values.
     */
    private fun serializeSubCategoryItem(writer: JsonWriter, item: SubCategoryItem) {
        writer.run {
            beginObject()
            name("contents")
            beginArray()
            for (story in item.contents) {
                value(story)
            }
            endArray()
            name("title").value(item.title)
            name("priority").value(item.priority)
            name("id").value(item.id)
            endObject()
        }
    }

    /**
     * A null writer writes nothing; otherwise categories are written in list order.
     */
    fun saveToJson(writer: JsonWriter?) {
        writer?.run {
            beginObject()
            name("categories")
            beginArray()
            categories.forEach { item ->
                serializeSubCategoryItem(this, item)
            }
            endArray()
            endObject()
        }
    }
}
