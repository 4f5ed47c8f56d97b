/*
 * Gson type adapter that hands all JSON work for the wrapper to TemplateSubCategory. Writing
 * delegates to saveToJson on the wrapped data, and reading builds a TemplateSubCategory straight
 * from the reader.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateSubCategoryAdapter : TypeAdapter<TemplateSubCategoryItemForSerialize>() {
    override fun write(writer: JsonWriter?, serialize: TemplateSubCategoryItemForSerialize?) {
        if (writer == null || serialize == null) {
            return
        }

        serialize.serializeData.saveToJson(writer)
    }

    override fun read(reader: JsonReader?): TemplateSubCategoryItemForSerialize? {
        if (reader == null) {
            return null
        }

        var serialize: TemplateSubCategoryItemForSerialize? = null
        // Any parse exception is printed and swallowed, so a failed read returns null instead of
        // throwing to Gson.
        try {
            serialize = TemplateSubCategoryItemForSerialize(TemplateSubCategory(reader))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return serialize
    }
}
