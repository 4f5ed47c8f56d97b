/*
 * Maps an InkAnnotation to a JSON object and back. Reading starts from a blank annotation and
 * fills in only the keys that are present, so absent keys keep their defaults. Writing always
 * emits all nine keys, with the pen type under "mode" and the color as an unsigned number.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import android.graphics.RectF
import annotation.InkAnnotation
import app.drawing.model.AnnotationType
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JDrawingAnnotationTypeAdapter : TypeAdapter<InkAnnotation>() {
    override fun read(reader: JsonReader?): InkAnnotation {
        // This is built before the null check, so a missing reader still returns a usable blank
        // annotation instead of null.
        val annotationModel = InkAnnotation(AnnotationType.none, 0, 0f, "", ArrayList(), RectF(), 0.0)

        if (reader == null)
            return annotationModel

        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order. Unknown keys are skipped whole by skipValue, which
            // keeps the object balanced.
            when (reader.nextName()) {
                "frame" -> PathJsonCodec.readRect(reader, annotationModel.getFrame())
                "key" -> annotationModel.key = reader.nextString()
                "mode" -> annotationModel.setPenType(reader.nextInt())
                "paths" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // readPath can return null, and such entries are dropped instead of being
                        // added to the path list.
                        PathJsonCodec.readPath(reader)?.let { annotationModel.getPaths().add(it) }
                    }
                    reader.endArray()
                }
                "text" -> annotationModel.setText(reader.nextString())
                "type" -> annotationModel.type = reader.nextInt()
                "strokeColor" -> {
                    // The color is stored as an unsigned 32-bit number. nextLong followed by toInt
                    // keeps the low 32 bits, so 4294901760 becomes -65536.
                    annotationModel.setStrokeColor(reader.nextLong().toInt())
                }
                "markerFrame" -> PathJsonCodec.readRect(reader, annotationModel.getMarkerFrame())
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return annotationModel
    }

    override fun write(writer: JsonWriter?, value: InkAnnotation?) {
        if (writer == null || value == null)
            return

        writer.beginObject()
        writer.name("paths")
        PathJsonCodec.writePaths(writer, value.getPaths())
        writer.name("markerFrame")
        PathJsonCodec.writeRect(writer, value.getMarkerFrame())
        writer.name("mode")

        writer.value(value.getPenType().toLong())

        writer.name("frame")
        PathJsonCodec.writeRect(writer, value.getFrame())
        writer.name("text")
        writer.value(value.getText())
        writer.name("strokeColor")
        // This reverses the read: toUInt().toLong() turns -65536 back into 4294901760, so the JSON
        // never holds a negative color.
        writer.value(value.getStrokeColor().toUInt().toLong())
        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.endObject()
    }
}
