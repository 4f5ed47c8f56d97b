package com.belvirix.flexciljsonmodel.jsonmodel.submodel.sticker

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import app.content.ContentInfo

class JStickerPackCollectionTypeAdapterForSerialize : TypeAdapter<ContentInfo?>() {
    override fun read(reader: JsonReader?): ContentInfo? {
        if (reader == null) return null

        var contentId: String? = null
        var copyright: String? = null
        val packs: ArrayList<String> = arrayListOf()
        var key: String? = null
        // Stays 0 when the object has no updateTime name.
        var updateTime: Long = 0

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names have their value skipped, so an unexpected key leaves the reader in
            // step with the stream.
            when (reader.nextName()) {
                "contentId" -> {
                    contentId = reader.nextString()
                }
                "copyright" -> {
                    copyright = reader.nextString()
                }
                "key" -> {
                    key = reader.nextString()
                }
                "packs" -> {
                    // Each element is read with nextString, so a nested array, object or JSON null
                    // inside packs makes the reader throw.
                    reader.beginArray()
                    while (reader.hasNext()) {
                        packs.add(reader.nextString())
                    }
                    reader.endArray()
                }
                "updateTime" -> {
                    updateTime = reader.nextLong()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        return ContentInfo(
            key = key ?: "",
            contentId = contentId ?: "",
            copyright = copyright ?: "",
            packs = packs,
            updateTime = updateTime
        )
    }

    override fun write(writer: JsonWriter?, value: ContentInfo?) {
        // For a null value nothing is written at all, not even a JSON null.
        if (writer == null || value == null) return

        writer.beginObject()

        writer.name("key")
        writer.value(value.key)

        writer.name("contentId")
        writer.value(value.contentId)

        value.copyright?.let { it ->
            writer.name("copyright")
            writer.value(it)
        }

        writer.name("packs")
        // The brackets are written even when packs is null, so the output holds "packs":[] and
        // reads back as an empty list.
        writer.beginArray()
        value.packs?.let {
            for (item in it) {
                writer.value(item)
            }
        }
        writer.endArray()

        writer.name("updateTime")
        writer.value(value.updateTime)

        writer.endObject()
    }

}
