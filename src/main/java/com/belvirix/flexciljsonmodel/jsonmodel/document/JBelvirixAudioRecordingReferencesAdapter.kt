/*
 * Converts AudioRecordingReferences to and from a JSON object whose "refs" member is an array of
 * strings. Writing emits an empty array when refs is null. Reading builds a fresh instance, passes
 * each element to addRef in array order and skips other members.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.document

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import recording.AudioRecordingReferences

class JBelvirixAudioRecordingReferencesAdapter: TypeAdapter<Any>() {
    override fun write(out: JsonWriter?, t: Any?) {
        // A non-null value of any other type throws ClassCastException here; a null value or
        // writer writes nothing, not even a JSON null.
        val references = t as AudioRecordingReferences?
        out ?: return
        (references ?: return).run {
            out.beginObject()
            out.name("refs")
            out.beginArray()
            refs?.let { list ->
                for (ref in list) {
                    out.value(ref)
                }
            }
            out.endArray()
            out.endObject()
        }
    }

    override fun read(`in`: JsonReader?): Any? {
        `in` ?: return null
        val result = AudioRecordingReferences()
        `in`.beginObject()
        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "refs" -> {
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        // JsonReader.nextString also accepts numbers and returns their text, but
                        // an object, array or null element throws.
                        result.addRef(`in`.nextString())
                    }
                    `in`.endArray()
                }
                else -> `in`.skipValue()
            }
        }
        `in`.endObject()
        return result
    }
}
