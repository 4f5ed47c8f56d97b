/*
 * Converts a three-level DocumentMap (documents, then pages, then objects with a numeric time) to
 * and from a flat JSON object whose "items" array holds one record per object. write walks the
 * nesting and emits each object with its document and page keys copied in. read parses those
 * records and rebuilds the nesting through addPageObject. Records lacking any of the four fields
 * are dropped, and a parse that yields no objects returns null instead of an empty map.
 */
package com.belvirix.flexcilnote.recording.sync

import app.bookmark.DocumentMap
import app.bookmark.ObjectValueMap
import app.bookmark.PageObjectMap
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class JBelvirixAudioRecordingSyncDataListAdapter : TypeAdapter<DocumentMap?>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter?, documentMap: DocumentMap?) {
        // A null writer or null map emits nothing at all, not even an empty object.
        if (jsonWriter != null && documentMap != null) {
            jsonWriter.beginObject()
            jsonWriter.name("items")
            jsonWriter.beginArray()

            for ((key, value) in documentMap.documents) {
                val pageObjectMap = value as PageObjectMap
                for ((key2, value2) in pageObjectMap.pages) {
                    val objectValueMap = value2 as ObjectValueMap
                    // Each object becomes its own item, so a document "d1" whose page "p1" holds
                    // two objects produces two items, both carrying dockey "d1" and pagekey "p1".
                    for ((first, second) in objectValueMap.objects.toList()) {
                        val objString = first as String?
                        val time = (second as Number).toDouble()
                        jsonWriter.beginObject()
                        jsonWriter.name("addtime")
                        jsonWriter.value(time)
                        jsonWriter.name("dockey")
                        jsonWriter.value(key)
                        jsonWriter.name("pagekey")
                        jsonWriter.value(key2)
                        jsonWriter.name("obj")
                        jsonWriter.value(objString)
                        jsonWriter.endObject()
                    }
                }
            }

            jsonWriter.endArray()
            jsonWriter.endObject()
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader?): DocumentMap? {
        if (jsonReader == null) return null

        val documentMap = DocumentMap()

        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            // Unknown top-level names are skipped; if "items" appears more than once, every
            // occurrence is merged into the same map.
            if (jsonReader.nextName() != "items") {
                jsonReader.skipValue()
                continue
            }

            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                var dockey: String? = null
                var pageKey: String? = null
                var objString: String? = null
                var addTime: Double? = null

                jsonReader.beginObject()
                while (jsonReader.hasNext()) {
                    when (jsonReader.nextName()) {
                        "dockey" -> dockey = jsonReader.nextString()
                        "pagekey" -> pageKey = jsonReader.nextString()
                        "obj" -> objString = jsonReader.nextString()
                        "addtime" -> addTime = jsonReader.nextDouble()
                        else -> jsonReader.skipValue()
                    }
                }
                jsonReader.endObject()

                // All four fields are required; their order inside a record does not matter
                // because they are collected before this check.
                if (dockey != null && addTime != null && pageKey != null && objString != null) {
                    documentMap.addPageObject(addTime, dockey, pageKey, objString)
                }
            }
            jsonReader.endArray()
        }

        jsonReader.endObject()

        // Scans for any page with at least one object and stops at the first hit, so an empty or
        // fully filtered items array yields null.
        var hasObjects = false
        for (entry in documentMap.documents) {
            val pageObjectMap = entry.value as PageObjectMap
            for (entry2 in pageObjectMap.pages) {
                val objectValueMap = entry2.value as ObjectValueMap
                if (objectValueMap.objects.isNotEmpty()) {
                    hasObjects = true
                    break
                }
            }
            if (hasObjects) {
                break
            }
        }

        return if (hasObjects) documentMap else null
    }
}
