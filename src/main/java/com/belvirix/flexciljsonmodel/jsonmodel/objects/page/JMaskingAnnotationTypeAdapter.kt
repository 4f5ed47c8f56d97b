/*
 * Converts a QuizAnnotation, a masking annotation with correct and wrong counts, to a JSON object
 * and back. Reading starts from a masking annotation with the check marker style and overwrites
 * only the keys that appear. Writing emits every field and stamps a creation time when none is
 * set.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import app.drawing.model.AnnotationType
import app.drawing.model.MarkerStyle
import annotation.QuizAnnotation
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JMaskingAnnotationTypeAdapter : TypeAdapter<QuizAnnotation>() {
    override fun read(reader: JsonReader?): QuizAnnotation {
        // When the reader is missing, or keys are absent, these constructor defaults stay in
        // place.
        val annotationModel = QuizAnnotation(AnnotationType.annotationMasking, MarkerStyle.CHECK, 0, "")
        if (reader == null)
            return annotationModel

        reader.beginObject()
        while (reader.hasNext()) {
            // Any key not listed here, including the "mode" that write emits, is passed to
            // skipValue.
            when (reader.nextName()) {
                "patternType" -> annotationModel.patternType = reader.nextInt()
                "fillColor" -> annotationModel.fillColor = reader.nextLong().toInt()
                "key" -> annotationModel.key = reader.nextString()
                "text" -> annotationModel.text = reader.nextString()
                "type" -> annotationModel.type = reader.nextInt()
                "frame" -> PathJsonCodec.readRect(reader, annotationModel.frame)
                "paths" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // readPath can return null, and those entries are dropped instead of being
                        // added.
                        PathJsonCodec.readPath(reader)?.let { annotationModel.path.add(it) }
                    }
                    reader.endArray()
                }
                "wrong" -> annotationModel.wrongCount = reader.nextInt()
                "markerFrame" -> PathJsonCodec.readRect(reader, annotationModel.markerFrame)
                "correct" -> annotationModel.correctCount = reader.nextInt()
                "createDate" -> annotationModel.createDate = reader.nextDouble()
                "strokeColor" -> annotationModel.strokeColor = reader.nextLong().toInt()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return annotationModel
    }

    override fun write(writer: JsonWriter?, value: QuizAnnotation?) {
        if (writer == null || value == null)
            return

        writer.beginObject()

        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.name("mode")
        writer.value(value.mode.toLong())
        writer.name("patternType")
        writer.value(value.patternType.toLong())
        writer.name("strokeColor")
        // toUInt().toLong() writes -16777216 back as 4278190080, which matches what read expects.
        writer.value(value.strokeColor.toUInt().toLong())
        writer.name("fillColor")
        writer.value(value.fillColor.toUInt().toLong())
        writer.name("markerFrame")
        PathJsonCodec.writeRect(writer, value.markerFrame)
        writer.name("frame")
        PathJsonCodec.writeRect(writer, value.frame)
        writer.name("paths")
        PathJsonCodec.writePaths(writer, value.path)
        writer.name("text")
        writer.value(value.text)
        // A loaded annotation keeps the date read from "createDate"; a new one, still at 0, is
        // stamped with the current time in milliseconds.
        writer.name("createDate")
        writer.value(
            if (value.createDate > 0.0) value.createDate.toLong() else System.currentTimeMillis()
        )
        writer.name("correct")
        writer.value(value.correctCount.toLong())
        writer.name("wrong")
        writer.value(value.wrongCount.toLong())

        writer.endObject()
    }
}
