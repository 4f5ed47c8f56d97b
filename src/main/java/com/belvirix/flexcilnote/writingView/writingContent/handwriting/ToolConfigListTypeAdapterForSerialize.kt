/*
 * Converts ToolVisibilitySettings to and from JSON for Gson, as an object holding "visibleCount"
 * and a "toolItem" array of ints. read fills a new settings object and skips other keys. write
 * emits the count, then every tool item in the order getToolItems returns them.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import writing.pen.ToolVisibilitySettings

class ToolConfigListTypeAdapterForSerialize : TypeAdapter<Any?>() {

    override fun read(reader: JsonReader?): Any? {
        if (reader == null) return null

        val toolConfigSettings = ToolVisibilitySettings()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "visibleCount" -> toolConfigSettings.setVisibleCount(reader.nextInt())
                "toolItem" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Items are added in array order, so the order survives a round trip. A
                        // non-numeric entry makes nextInt throw.
                        toolConfigSettings.addToolItem(reader.nextInt())
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return toolConfigSettings
    }

    override fun write(writer: JsonWriter?, value: Any?) {
        if (writer == null || value == null) return
        val toolConfigSettings = value as ToolVisibilitySettings

        writer.beginObject()
        writer.name("visibleCount")
        writer.value(toolConfigSettings.getVisibleCount().toLong())
        writer.name("toolItem")
        writer.beginArray()
        for (i in toolConfigSettings.getToolItems()) {
            writer.value(i.toLong())
        }
        writer.endArray()
        writer.endObject()
    }

}
