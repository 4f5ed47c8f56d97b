/*
 * Converts a StickyNote to and from a JSON object holding its frame, type, key, text and optional
 * color and icon. The type is written out, but read only consumes and discards it, and the key is
 * applied after construction with setKey.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.StickyNote
import app.drawing2.PageRect
import geometry.PathJsonCodec

class JStickynoteAnnoTypeAdapter : TypeAdapter<StickyNote>() {
    override fun write(out: JsonWriter?, value: StickyNote?) {
        if (out == null || value == null) {
            return
        }
        out.beginObject()

        out.name("frame").also {
            PathJsonCodec.writeRect(out, value.getFrame())
        }

        out.name("type").apply { value(value.getType()) }
        out.name("key").apply { value(value.getKey()) }
        out.name("text").apply { value(value.getText()) }
        // Color and icon are written only when set; read leaves them null when they are absent.
        value.getColor()?.let { out.name("color").value(it)}
        value.getIcon()?.let { out.name("icon").value(it)}

        out.endObject()
    }

    override fun read(`in`: JsonReader?): StickyNote? {
        if (`in` == null) return null
        // Absent fields fall back to these defaults: a fresh PageRect that readRect fills in place
        // when a frame is present, and an empty key and text.
        var frame: PageRect = PageRect()
        var key: String = ""
        var text: String = ""
        var color: Int? = null
        var icon: Int? = null

        `in`.beginObject()

        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "frame" -> PathJsonCodec.readRect(`in`, frame)
                "key" -> key = `in`.nextString()
                "text" -> text = `in`.nextString()
                "type" -> `in`.nextInt()
                "color" -> color = `in`.nextInt()
                "icon" -> icon = `in`.nextInt()
                else -> `in`.skipValue()
            }
        }

        `in`.endObject()

        return StickyNote(
            frame = frame,
            text = text,
            color = color,
            icon = icon
        ).also { it.setKey(key) }
    }
}
