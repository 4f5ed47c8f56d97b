/*
 * Reads and writes a masking ShapeInformation as a JSON object. Its point string is placed on the
 * page by a "start" offset and a per-axis scale. Reading applies these only after the whole object
 * is consumed, so key order does not matter. Any failure during reading is rethrown as Gson's
 * JsonSyntaxException. Writing falls back to an empty points string when the data cannot be
 * produced, and replaces a missing creation date with the current time.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import annotation.ShapeInformation
import app.drawing.model.AnnotationType
import app.drawing2.PointData
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JMaskingTypeAdapterForSerialize : TypeAdapter<ShapeInformation>() {
    override fun read(reader: JsonReader?): ShapeInformation {
        // This is returned as-is when there is no reader, so callers get a masking shape rather
        // than null.
        val shape = ShapeInformation(AnnotationType.masking)
        if (reader == null)
            return shape
        try {
            // Collects the "start" offset separately, because the points may not have been parsed
            // yet when it arrives.
            val point = PointData()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "key" -> shape.key = reader.nextString()
                    "createDate" -> {
                        shape.setCreateDate(reader.nextDouble())
                    }
                    "type" -> shape.type = reader.nextInt()
                    "patternType" -> shape.setPatternType(reader.nextInt())
                    "start" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "x" -> point.x = reader.nextDouble().toFloat()
                                "y" -> point.y = reader.nextDouble().toFloat()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    "scale" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "x" -> shape.getScale().x = reader.nextDouble().toFloat()
                                "y" -> shape.getScale().y = reader.nextDouble().toFloat()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    "figure" -> shape.setFigure(reader.nextInt())
                    "points" -> shape.parseData(reader.nextString())
                    "fillColor" -> {
                        shape.setFillColor(reader.nextLong().toInt())
                    }
                    "strokeColor" -> {
                        shape.setStrokeColor(reader.nextLong().toInt())
                    }
                    "correct" -> shape.setCorrect(reader.nextInt())
                    "wrong" -> shape.setWrong(reader.nextInt())
                    "rotate" -> shape.addRotation(reader.nextDouble())

                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Each point becomes start + point * scale. For example, start (5, 5), scale (0.5, 2)
            // and point (4, 3) give (7, 11).
            for(p in shape.getPoints()) {
                p.x = point.x + p.x * shape.getScale().x
                p.y = point.y + p.y * shape.getScale().y
            }
        }
        catch (e : Exception) {
            throw JsonSyntaxException(e)
        }

        return shape
    }

    override fun write(writer: JsonWriter?, value: ShapeInformation?) {
        if (writer == null || value == null)
            return

        writer.beginObject()

        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.name("mode")
        writer.value(value.getMode().toLong())
        writer.name("patternType")
        writer.value(value.getPatternType().toLong())
        writer.name("figure")
        writer.value(value.getFigure().toLong())
        writer.name("start")
        // The minimum point is written as "start", the offset that read adds to every point.
        PathJsonCodec.writePoint(writer, value.getMinPoint())
        writer.name("fillColor")
        // Colors are written unsigned: -1 becomes 4294967295, which read's toInt turns back into
        // -1.
        writer.value(value.getFillColor().toUInt().toLong())
        writer.name("strokeColor")
        writer.value(value.getStrokeColor().toUInt().toLong())
        writer.name("scale")
        PathJsonCodec.writePoint(writer, value.getScale())
        writer.name("points")
        // If toDataString throws, an empty string is written so the object still carries a
        // "points" entry.
        try {
            writer.value(value.toDataString())
        } catch (e : Exception) {
            writer.value("")
        }

        // A loaded masking keeps the date read from "createDate"; a new one, still at 0, is stamped
        // with the current time in milliseconds.
        writer.name("createDate")
        val createDate = value.getCreateDate()
        writer.value(if (createDate > 0.0) createDate.toLong() else System.currentTimeMillis())
        writer.name("correct")
        writer.value(value.getCorrect().toLong())
        writer.name("wrong")
        writer.value(value.getWrong().toLong())
        writer.name("rotate")
        // Rotation is written as one value, and on read it is handed to addRotation.
        writer.value(value.getRotate())

        writer.endObject()
    }
}
