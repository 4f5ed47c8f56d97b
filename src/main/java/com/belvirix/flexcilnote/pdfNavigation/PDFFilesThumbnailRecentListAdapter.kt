/*
 * Serializes the recent thumbnail store with Gson as an object holding one thumbnailList array of
 * strings, and reads that form back into a new store.
 */
package com.belvirix.flexcilnote.pdfNavigation

import app.braronor.callbacks.RecentThumbnailStore
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class PDFFilesThumbnailRecentListAdapter : TypeAdapter<RecentThumbnailStore>() {
    override fun write(out: JsonWriter?, obj: RecentThumbnailStore?) {
        // A null writer or store writes nothing at all, not even a JSON null.
        if (out == null || obj == null) return
        out.beginObject()
        out.name("thumbnailList")
        out.beginArray()
        for (value in obj.thumbnailList) {
            out.value(value)
        }
        out.endArray()
        out.endObject()
    }

    override fun read(reader: JsonReader?): RecentThumbnailStore? {
        val reader = reader ?: return null
        val store = RecentThumbnailStore()
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() == "thumbnailList") {
                reader.beginArray()
                while (reader.hasNext()) {
                    store.thumbnailList.add(reader.nextString())
                }
                reader.endArray()
            } else {
                // Unknown keys are skipped, so extra fields still read, and a missing list leaves
                // the new store's list as it was constructed.
                reader.skipValue()
            }
        }
        reader.endObject()
        return store
    }
}
