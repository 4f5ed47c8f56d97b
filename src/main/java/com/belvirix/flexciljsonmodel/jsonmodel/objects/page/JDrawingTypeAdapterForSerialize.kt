/*
 * Reads and writes a Shape as a JSON object whose points string is placed on the page using a
 * start offset and a scale. Reading collects "start" into a separate point. It applies that point
 * together with the scale only after the whole object is consumed, because keys may come in any
 * order. A malformed object yields an empty shape. Writing substitutes an empty points string if
 * the point data cannot be produced.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import annotation.Shape
import app.drawing.model.AnnotationType
import app.drawing.model.PenType
import app.drawing2.PointData
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.MalformedJsonException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JDrawingTypeAdapterForSerialize : TypeAdapter<Shape>() {
    override fun read(reader: JsonReader?): Shape {
        var shape = Shape(AnnotationType.none)
        if (reader == null)
            return shape
        try {
            // Holds the "start" offset until every key has been read and the points can be placed.
            val point = PointData()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "figure" -> shape.figure = reader.nextInt()
                    "fillColor" -> {
                        shape.fillColor = reader.nextLong().toInt()
                    }
                    "points" -> shape.loadData(reader.nextString())
                    "rotate" -> shape.addRotation(reader.nextDouble())
                    "key" -> shape.key = reader.nextString()
                    "mode" -> shape.mode = reader.nextInt()
                    "type" -> shape.type = reader.nextInt()
                    "scale" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "x" -> shape.scale.x = reader.nextDouble().toFloat()
                                "y" -> shape.scale.y = reader.nextDouble().toFloat()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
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
                    "dashtype" -> shape.dashType = reader.nextInt()

                    "strokeColor" -> {
                        shape.strokeColor = reader.nextLong().toInt()
                    }

                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Each point becomes start + point * scale. For example, start (10, 20), scale (2, 3)
            // and point (1, 1) give (12, 23). This must run after endObject so both values are
            // final.
            for(p in shape.points) {
                p.x = point.x + p.x * shape.scale.x
                p.y = point.y + p.y * shape.scale.y
            }
        }
        catch (e : MalformedJsonException) {

            // 파싱 에러 발생시 남은 값을 건너뛰고 빈 도형을 반환한다.
            while (reader.hasNext()) {
                // Each remaining entry is a name followed by a value, so both must be consumed
                // before endObject can close the object.
                reader.nextName()
                reader.skipValue()
            }
            reader.endObject()
            // A fresh shape is returned, so any values parsed before the error are discarded.
            return Shape(AnnotationType.none)
        }

        return shape
    }

    override fun write(writer: JsonWriter?, value: Shape?) {
        if (writer == null || value == null)
            return

        writer.beginObject()
        writer.name("figure")
        writer.value(value.figure.toLong())
        writer.name("points")
        // If building the point data throws, an empty string is written so the object still has a
        // "points" entry.
        try {
            writer.value(value.data)
        } catch (e : Exception) {
            writer.value("")
        }
        writer.name("start")
        // The top-left corner is written as "start", the offset that read adds to every point.
        PathJsonCodec.writePoint(writer, value.topLeft)
        writer.name("mode")
        // 모드 10은 볼펜 값으로 저장한다.
        writer.value((if (value.mode == 10) {
            PenType.ballPen.value
        }
        else {
            value.mode
        }).toLong())
        writer.name("dashtype")
        writer.value(value.dashType.toLong())
        writer.name("fillColor")
        // Colors are written unsigned: toUInt().toLong() turns -1 into 4294967295, and read
        // narrows it back with toInt.
        writer.value(value.fillColor.toUInt().toLong())
        writer.name("strokeColor")
        writer.value(value.strokeColor.toUInt().toLong())
        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.name("scale")
        PathJsonCodec.writePoint(writer, value.scale)
        writer.name("rotate")
        writer.value(value.rotate)
        writer.endObject()
    }
}
