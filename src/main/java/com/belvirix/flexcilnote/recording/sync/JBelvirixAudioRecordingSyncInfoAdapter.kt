/*
 * Serializes an AudioBookmarkSync as a JSON object with the recording key, name, start document,
 * start time, a value written under "duration", and an includeDocuments array listing each
 * document key with its page keys. read mirrors write field for field, collecting values in any
 * order and building the object only after the whole JSON object is consumed. The needsLoad flag
 * given to the adapter is not part of the JSON; it is passed into every object read.
 */
package com.belvirix.flexcilnote.recording.sync

import android.util.ArrayMap
import android.util.ArraySet
import app.bookmark.AudioBookmarkSync
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import app.control.DrawingResources
import java.io.IOException

/**
 * needsLoad defaults to false and is handed unchanged to each AudioBookmarkSync that read builds.
 */
class JBelvirixAudioRecordingSyncInfoAdapter(@JvmField val needsLoad: Boolean = false) :
    TypeAdapter<AudioBookmarkSync?>() {
    @Throws(IOException::class)
    override fun write(
        jsonWriter: JsonWriter?,
        audioBookmarkSync: AudioBookmarkSync?
    ) {
        if (jsonWriter != null && audioBookmarkSync != null) {
            jsonWriter.beginObject()
            jsonWriter.name("key")
            jsonWriter.value(audioBookmarkSync.audioKey)
            jsonWriter.name("name")
            jsonWriter.value(audioBookmarkSync.name)
            jsonWriter.name("startdoc")
            jsonWriter.value(audioBookmarkSync.documentKey)
            jsonWriter.name("start")
            jsonWriter.value(audioBookmarkSync.timestamp)
            jsonWriter.name("duration")
            // The "duration" key carries lastModified, and read stores that key back into
            // lastModified, so the pair round-trips.
            jsonWriter.value(audioBookmarkSync.lastModified)
            jsonWriter.name("includeDocuments")
            jsonWriter.beginArray()

            // documentInfo maps each document key to its page keys; each entry becomes one object
            // with a dockey and a pages array.
            for ((key, value) in audioBookmarkSync.documentInfo) {
                jsonWriter.beginObject()
                jsonWriter.name("dockey")
                jsonWriter.value(key)
                jsonWriter.name("pages")
                jsonWriter.beginArray()

                for (string in value) {
                    jsonWriter.value(string)
                }

                jsonWriter.endArray()
                jsonWriter.endObject()
            }

            jsonWriter.endArray()
            jsonWriter.endObject()
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader?): AudioBookmarkSync? {
        if (jsonReader == null) return null

        val documentInfo = ArrayMap<String, MutableSet<String>>()
        var audioKey: String? = null
        var name: String? = null
        var docKey: String? = null
        var timestamp: Double? = null
        var lastModified: Double? = null

        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            when (jsonReader.nextName()) {
                "key" -> audioKey = jsonReader.nextString()
                "name" -> name = jsonReader.nextString()
                "startdoc" -> docKey = jsonReader.nextString()
                "start" -> timestamp = jsonReader.nextDouble()
                "duration" -> lastModified = jsonReader.nextDouble()
                "includeDocuments" -> {
                    jsonReader.beginArray()
                    while (jsonReader.hasNext()) {
                        // A fresh ArraySet per entry, so repeated page keys within one entry
                        // collapse into one.
                        val pages = ArraySet<String>()
                        var documentKey: String? = null
                        jsonReader.beginObject()
                        while (jsonReader.hasNext()) {
                            when (jsonReader.nextName()) {
                                "dockey" -> documentKey = jsonReader.nextString()
                                "pages" -> {
                                    jsonReader.beginArray()
                                    while (jsonReader.hasNext()) {
                                        val page = jsonReader.nextString()
                                        pages.add(page)
                                    }
                                    jsonReader.endArray()
                                }

                                else -> jsonReader.skipValue()
                            }
                        }
                        jsonReader.endObject()

                        // An entry without dockey is discarded along with its pages; a repeated
                        // dockey replaces the earlier entry's pages rather than merging them.
                        if (documentKey != null) {
                            documentInfo[documentKey] = pages
                        }
                    }
                    jsonReader.endArray()
                }

                else -> jsonReader.skipValue()
            }
        }
        jsonReader.endObject()

        // key, startdoc, start and duration are required; a missing name is not fatal and falls
        // back to the default record item name.
        return if (docKey != null && audioKey != null && timestamp != null && lastModified != null) {
            // This return leaves read itself, so a bookmark with no included documents, for
            // example an empty includeDocuments array, yields null even when every required field
            // is present.
            if (documentInfo.isEmpty()) return null

            val audioName = name ?: DrawingResources.defaultRecordItemName
            AudioBookmarkSync(
                docKey,
                audioKey,
                audioName,
                timestamp,
                documentInfo,
                needsLoad
            ).apply {
                // lastModified is assigned after construction because the constructor call takes
                // no such argument.
                this.lastModified = lastModified
            }
        } else {
            null
        }
    }
}
