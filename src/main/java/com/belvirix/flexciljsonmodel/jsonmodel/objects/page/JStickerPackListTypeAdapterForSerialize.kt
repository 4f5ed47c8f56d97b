/*
 * Serializes a StickerPackList as an object whose stickerPack field is an array of strings, one
 * per pack entry, and reads that layout back into a new list.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.StickerPackList

class JStickerPackListTypeAdapterForSerialize : TypeAdapter<StickerPackList>() {
    override fun write(out: JsonWriter?, value: StickerPackList?) {
        if (out == null || value == null) {
            return
        }

        out.beginObject()
        out.name("stickerPack").also { out.beginArray() }

        value.stickerPacks.forEach { pack -> out.value(pack) }

        out.endArray()
        out.endObject()
    }

    override fun read(`in`: JsonReader?): StickerPackList? {
        if (`in` == null) {
            return null
        }
        val result = StickerPackList()

        `in`.beginObject()

        while (`in`.hasNext()) {
            when {
                // Each name is read once per pass. Any field other than stickerPack has its value
                // skipped, and a repeated stickerPack array appends to the entries already read.
                `in`.nextName() == "stickerPack" -> {
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        result.stickerPacks.add(`in`.nextString())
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
