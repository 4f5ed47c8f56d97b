/*
 * Lets Gson read and write TemplateFavoriteItemListForSerialize by handing the wrapped
 * TemplateFavorite its own JsonReader or JsonWriter.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TemplateFavoriteAdapter : TypeAdapter<TemplateFavoriteItemListForSerialize>() {

    override fun write(writer: JsonWriter?, value: TemplateFavoriteItemListForSerialize?) {
        value?.let {
            writer?.run {
                it.serializeData.saveToJson(this)
            }
        }
    }

    /**
     * Any exception while parsing is printed and turned into null, so a corrupt file looks the
     * same to callers as no data.
     */
    override fun read(reader: JsonReader?): TemplateFavoriteItemListForSerialize? {
        return reader?.run {
            try {
                val favorite = TemplateFavorite(reader)

                TemplateFavoriteItemListForSerialize(favorite)

            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
