/*
 * Gson adapter for the custom template file. Reading builds a TemplateCustom from the root object
 * and wraps it, and writing delegates to TemplateCustom.saveToJson. A null writer or value writes
 * nothing, and any exception while reading is printed and yields null.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateCustomAdapter : TypeAdapter<TemplateCustomItemListForSerialize?>() {
    override fun write(writer: JsonWriter?, value: TemplateCustomItemListForSerialize?) {
        writer ?: return
        value ?: return
        value.serializeData.saveToJson(writer)
    }

    override fun read(reader: JsonReader?): TemplateCustomItemListForSerialize? {
        reader ?: return null

        var result: TemplateCustomItemListForSerialize? = null
        try {
            result = TemplateCustomItemListForSerialize(TemplateCustom(reader))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
