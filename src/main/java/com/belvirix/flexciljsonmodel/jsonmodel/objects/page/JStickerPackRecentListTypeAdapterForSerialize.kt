/*
 * Stores a RecentStickerList as an object holding a recents array of pairs, with each pair written
 * as an object of first and second strings. Reading keeps at most 30 pairs and drops any pair
 * whose first or second value is empty.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.RecentStickerList

class JStickerPackRecentListTypeAdapterForSerialize : TypeAdapter<RecentStickerList>() {
    override fun write(out: JsonWriter?, value: RecentStickerList?) {
        if (out == null || value == null) {
            return
        }

        out.beginObject()
        out.name("recents").also { out.beginArray() }

        value.recents.forEach { pack ->
            out.beginObject()

            // A null entry is written as an empty object, which read later drops because both of
            // its strings stay empty.
            pack?.also {
                out.name("first").value(pack.first)
                out.name("second").value(pack.second)
            }

            out.endObject()
        }

        out.endArray()
        out.endObject()
    }

    override fun read(`in`: JsonReader?): RecentStickerList? {
        if (`in` == null) {
            return null
        }
        val result = RecentStickerList()

        `in`.beginObject()

        while (`in`.hasNext()) {
            when {
                `in`.nextName() == "recents" -> {
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        `in`.beginObject()

                        var key: String = ""
                        var text: String = ""

                        while (`in`.hasNext()) {
                            when (`in`.nextName()) {
                                "first" -> key = `in`.nextString()
                                "second" -> text = `in`.nextString()
                            }
                        }

                        // The cap is checked before adding, so with 35 valid entries in the JSON
                        // the first 30 are kept and the rest are read but discarded.
                        if(result.recents.size < 30) {
                            if(key.isNotEmpty() && text.isNotEmpty()) {
                                result.recents.add(Pair(key, text))
                            }
                        }

                        // Entries past the cap still have their object closed, which keeps the
                        // array loop in step.
                        `in`.endObject()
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
