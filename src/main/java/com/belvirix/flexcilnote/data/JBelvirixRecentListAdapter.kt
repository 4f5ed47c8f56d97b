/*
 * Converts the recent-files list between JSON and a FileCacheManager for Gson. Reading walks an
 * array of file objects and keeps only each object's key, in order, as the recent keys. Writing
 * looks each stored key up through DocumentManager and lets the found item write itself, so keys
 * with no matching file are left out of the array.
 */
package com.belvirix.flexcilnote.data

import app.document.core.DocumentManager
import app.document.core.FileCacheManager

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException

class JBelvirixRecentListAdapter: TypeAdapter<FileCacheManager>() {
    @Throws(IOException::class)
    override fun read(reader: JsonReader?): FileCacheManager? {
        // A null reader yields null rather than an empty FileCacheManager.
        if (reader == null) {
            return null
        }

        val data = FileCacheManager()
        val ofKeys = mutableListOf<String>()
        // The input must be a top-level array of objects; any other shape makes the reader throw.
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            while (reader.hasNext()) {
                // Only the keys are kept; the other fields are read and discarded.
                when (reader.nextName()) {
                    "key" -> ofKeys.add(reader.nextString())
                    "name" -> reader.nextString()
                    "type" -> reader.nextInt()
                    "state" -> reader.nextString()
                    "document" -> reader.nextString()
                    "favorite" -> reader.nextBoolean()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
        reader.endArray()
        data.setRecentKeys(ArrayList(ofKeys))
        return data
    }

    @Throws(IOException::class)
    override fun write(writer: JsonWriter?, obj: FileCacheManager?) {
        if (writer == null) {
            return
        }

        // A null writer or object writes nothing, not even an empty array.
        if (obj == null) {
            return
        }

        writer.beginArray()
        obj.getRecentKeys().forEach { key ->
            val item = DocumentManager.findFileItem(key, true)
            item?.let { it.writeJson(writer) }
        }
        writer.endArray()
    }

}
