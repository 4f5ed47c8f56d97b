/*
 * Converts a PageEntryList to and from a JSON array holding one object per entry, each with
 * "attachmentKey", "key" and "version" strings. Writing walks the entries in list order, and
 * reading appends AttachmentInfo objects to a new list in array order. Because both sides use the
 * same member names, an entry written here reads back with the same three values.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.document

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import template.AttachmentInfo
import template.PageEntryList

class TemplateInfoTypeAdapterForSerialize: TypeAdapter<Any>() {
    override fun write(out: JsonWriter?, t: Any?) {
        val entryList = t as PageEntryList?
        if (out == null || entryList == null) return
        out.beginArray()

        entryList.entries.forEach {
            // A null entry still produces an empty object, so on reading it comes back as an
            // AttachmentInfo with three empty strings rather than as null.
            out.beginObject()
            it?.run {
                out.name("attachmentKey")
                out.value(this.attachmentKey)

                out.name("key")
                out.value(this.key)

                out.name("version")
                out.value(this.version)
            }
            out.endObject()
        }

        out.endArray()
    }

    override fun read(jr: JsonReader?): Any? {
        jr ?: return null

        val e = PageEntryList()

        jr.beginArray()

        while (jr.hasNext()) {
            jr.beginObject()

            // Missing members stay empty strings. Unknown members are skipped, so extra fields do
            // not break reading.
            var attachmentKey = ""
            var key = ""
            var version = ""

            while (jr.hasNext()) {
                when (jr.nextName()) {
                    "attachmentKey" -> {
                        attachmentKey = jr.nextString()
                    }
                    "key" -> {
                        key = jr.nextString()
                    }
                    "version" -> {
                        version = jr.nextString()
                    }
                    else -> jr.skipValue()
                }
            }
            // Every object in the array yields one entry, duplicates included. For
            // [{"key":"a"},{"key":"a"}] the list gets two entries, each with key "a" and an empty
            // attachmentKey and version.
            val ie = AttachmentInfo(key = key, attachmentKey = attachmentKey, version = version)

            e.entries.add(ie)

            jr.endObject()
        }

        jr.endArray()

        return e
    }
}
