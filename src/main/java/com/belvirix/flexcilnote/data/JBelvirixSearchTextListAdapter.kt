/*
 * Stores recent search texts as a JSON object holding one SearchText array. Reading feeds each
 * string, in array order, to markRecent on a new SearchTextStore and skips any other field;
 * writing emits the store's keys in the same shape.
 */
package com.belvirix.flexcilnote.data

import app.document.core.SearchTextStore

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException

class JBelvirixSearchTextListAdapter : TypeAdapter<SearchTextStore>() {
    @Throws(IOException::class)
    override fun read(reader: JsonReader?): SearchTextStore? {
        // A null reader gives null instead of an empty store.
        if (reader == null) {
            return null
        }

        val data = SearchTextStore()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "SearchText" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // A non-string entry makes nextString throw, which aborts the whole read.
                        val text = reader.nextString()
                        data.markRecent(text)
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return data
    }

    @Throws(IOException::class)
    override fun write(writer: JsonWriter?, obj: SearchTextStore?) {
        if (writer == null) {
            return
        }
        // A null store writes nothing, so no empty object is produced.
        if (obj == null) {
            return
        }

        writer.beginObject()
        writer.name("SearchText")
        writer.beginArray()
        val keys = obj.keys
        // A failing write stops the list and is passed on to the caller.
        keys.forEach {
            writer.value(it)
        }
        writer.endArray()
        writer.endObject()
    }
}
