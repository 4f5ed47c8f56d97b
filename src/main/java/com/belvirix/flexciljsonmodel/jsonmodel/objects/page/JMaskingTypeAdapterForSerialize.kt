package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import annotation.ShapeInformation
import app.drawing.model.AnnotationType
import app.drawing2.Point2
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Same relative-point layout as the drawing shape adapter: points are stored relative to "start"
 * and scaled by "scale".
 */
class JMaskingTypeAdapterForSerialize : TypeAdapter<ShapeInformation>() {
    override fun read(reader: JsonReader?): ShapeInformation {
        val shape = ShapeInformation(AnnotationType.masking)
        if (reader == null)
            return shape
        try {
            // Collected separately so the offset is applied only once every key, in any order, has
            // been read.
            val point = Point2()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "key" -> shape.key = reader.nextString()
                    "createDate" -> {
                        val createDate = reader.nextDouble()
                        shape.createDate = createDate
                    }
                    "type" -> shape.type = reader.nextInt()
                    "patternType" -> shape.patternType = reader.nextInt()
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
                                "x" -> shape.scale.x = reader.nextDouble().toFloat()
                                "y" -> shape.scale.y = reader.nextDouble().toFloat()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    "figure" -> shape.figure = reader.nextInt()
                    "points" -> shape.parseData(reader.nextString())
                    "fillColor" -> {
                        val value = reader.nextLong()
                        shape.fillColor = value.toInt()
                    }
                    "strokeColor" -> {
                        val value = reader.nextLong()
                        shape.strokeColor = value.toInt()
                    }
                    "correct" -> shape.correct = reader.nextInt()
                    "wrong" -> shape.wrong = reader.nextInt()
                    "rotate" -> shape.addRotation(reader.nextDouble())

                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Converts stored relative points to absolute ones; start (5,5), scale (3,1) maps
            // (2,4) to (11,9).
            for(p in shape.points) {
                p.x = point.x + p.x * shape.scale.x
                p.y = point.y + p.y * shape.scale.y
            }
        }
        catch (e : Exception) {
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
        writer.value(value.mode.toLong())
        writer.name("patternType")
        writer.value(value.patternType.toLong())
        writer.name("figure")
        writer.value(value.figure.toLong())
        writer.name("start")
        // minPoint is written as "start", the offset that read adds back onto each point.
        PathJsonCodec.writePoint(writer, value.minPoint)
        writer.name("fillColor")
        writer.value(value.fillColor.toUInt().toLong())
        writer.name("strokeColor")
        writer.value(value.strokeColor.toUInt().toLong())
        writer.name("scale")
        PathJsonCodec.writePoint(writer, value.scale)
        writer.name("points")
        try {
            writer.value(value.toDataString())
        } catch (e : Exception) {
            // Falls back to an empty string so the object still carries a "points" key.
            writer.value("")
        }

        // Always stamped with the current time in milliseconds, not the createDate that was read.
        writer.name("createDate")
        writer.value(System.currentTimeMillis())
        writer.name("correct")
        writer.value(value.correct.toLong())
        writer.name("wrong")
        writer.value(value.wrong.toLong())
        writer.name("rotate")
        writer.value(value.rotate)

        writer.endObject()
    }
}
