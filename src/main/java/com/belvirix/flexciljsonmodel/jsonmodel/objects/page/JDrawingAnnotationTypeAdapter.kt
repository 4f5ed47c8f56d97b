package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import android.graphics.RectF
import annotation.InkAnnotation
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads and writes InkAnnotation as a JSON object; keys may arrive in any order and unknown keys
 * are skipped.
 */
class JDrawingAnnotationTypeAdapter : TypeAdapter<InkAnnotation>() {
    override fun read(reader: JsonReader?): InkAnnotation {
        // Defaults used for any key absent from the JSON, and returned unchanged when the reader
        // is null.
        val annotationModel = InkAnnotation(AnnotationType.none, LineStyle.LINE.value, 0, 0f, "", mutableListOf(), RectF())

        if (reader == null)
            return annotationModel

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "frame" -> PathJsonCodec.readRect(reader, annotationModel.frame)
                "key" -> annotationModel.key = reader.nextString()
                "mode" -> annotationModel.penType = reader.nextInt()
                "paths" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Paths that readPath returns as null are dropped, so the loaded path
                        // count can be lower than the array length.
                        PathJsonCodec.readPath(reader)?.let { annotationModel.paths.add(it) }
                    }
                    reader.endArray()
                }
                "text" -> annotationModel.text = reader.nextString()
                "type" -> annotationModel.type = reader.nextInt()
                "strokeColor" -> {
                    // Colors are stored as unsigned 32-bit numbers, so they are read as Long and
                    // truncated; 0xFF000000 (4278190080) becomes the Int -16777216.
                    val value = reader.nextLong()
                    annotationModel.strokeColor = value.toInt()
                }
                "markerFrame" -> PathJsonCodec.readRect(reader, annotationModel.markerFrame)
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
        PathJsonCodec.writePaths(writer, value.paths)
        writer.name("markerFrame")
        PathJsonCodec.writeRect(writer, value.markerFrame)
        writer.name("mode")

        writer.value(value.penType.toLong())

        writer.name("frame")
        PathJsonCodec.writeRect(writer, value.frame)
        writer.name("text")
        writer.value(value.text)
        writer.name("strokeColor")
        // toUInt keeps negative ARGB ints positive in JSON, e.g. -16777216 is written as
        // 4278190080, matching the Long read path.
        writer.value(value.strokeColor.toUInt().toLong())
        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.endObject()
    }
}
