/*
 * Gson adapter between a JSON array and TemplateCategoryItemListForSerialize. read builds one
 * TemplateCategory from the reader per array element. write has each category in serializeData
 * save itself, in order, into one array.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class NotePageConfigureDataAdapter :
    TypeAdapter<TemplateCategoryItemListForSerialize>() {

    override fun read(reader: JsonReader?): TemplateCategoryItemListForSerialize? {
        if (reader == null) {
            return null
        }
        val category = TemplateCategoryItemListForSerialize(
            arrayListOf()
        )
        // A failure midway is printed and swallowed, so the result keeps the categories read
        // before it and is still returned.
        try {
            reader.beginArray()
            while (reader.hasNext()) {
                category.serializeData.add(TemplateCategory(reader))
            }
            reader.endArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return category
    }

    override fun write(out: JsonWriter?, value: TemplateCategoryItemListForSerialize?) {
        // A null writer or value emits nothing, not even an empty array.
        if (out == null || value == null) {
            return
        }
        out.beginArray()
        for (i in value.serializeData) {
            i.saveToJson(out)
        }
        out.endArray()
    }
}
