/*
 * Converts a DrawingShape to and from a JSON object using Gson's streaming reader and writer.
 * write emits the shape type, a points data string, rotation, start offset, dash type, colors,
 * key, type, scale, control points and an optional side count. read fills a fresh shape key by key
 * and, once the whole object is consumed, maps the stored points through the scale and start
 * offset it read. If reading fails, the reader is moved past the shape's object and an empty shape
 * of AnnotationType.none is returned instead of throwing.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import android.graphics.PointF
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException
import app.drawing.model.AnnotationType
import annotation.DrawingShape
import app.drawing2.PointData
import geometry.PathJsonCodec

class JShapeTypeAdapterForSerialize : TypeAdapter<DrawingShape>() {
    override fun write(out: JsonWriter?, value: DrawingShape?) {
        // A null writer or shape writes nothing at all, not even an empty object.
        if (out == null || value == null) {
            return
        }
        out.beginObject()

        out.name("shapeType").value(value.shapeType)
        out.name("points").also {
            // If toDataString throws, the points field is still written, as an empty string, so
            // the object stays well formed and the later fields still follow.
            try {
                it.value(value.toDataString())
            } catch (e:Exception) {
                it.value("")
            }
        }
        out.name("rotate").also { it.value(value.rotation) }
        out.name("start").also { PathJsonCodec.writePoint(out, value.topLeft) }
        out.name("dashtype").also { it.value(value.dashType) }
        // toUInt().toLong() widens without sign: a fill color of -1 (all bits set) is written as
        // 4294967295, and read turns it back into -1 with nextLong().toInt().
        out.name("fillColor").also { it.value(value.fillColor.toUInt().toLong()) }
        out.name("strokeColor").also { it.value(value.strokeColor.toUInt().toLong()) }
        out.name("key").also { it.value(value.getKey()) }
        out.name("type").also { it.value(value.getType()) }
        out.name("scale").also { PathJsonCodec.writePoint(out, value.scale) }
        out.name("controlPoints").also { v ->
            val controlPoints = value.controlPoints
            out.beginArray()
            controlPoints.forEach { PathJsonCodec.writePointF(out, it) }
            out.endArray()
        }
        // The sides field is written only when the shape has a side count; read treats a missing
        // field or an explicit null as no sides.
        value.sides?.let {
            out.name("sides").also { it.value(value.sides) }
        }
        out.endObject()
    }

    override fun read(`in`: JsonReader?): DrawingShape {
        val result = DrawingShape(AnnotationType.none)
        if (`in` == null) {
            return result
        }

        // Recorded right after the shape's opening brace so the generic error path can skip to
        // that object's end; it stays null if beginObject itself fails, and then nothing is
        // skipped.
        var objectPath: String? = null
        try {
            // Holds the start offset until the whole object is read, because points may come
            // before or after start in the JSON.
            val point2 = PointData()
            `in`.beginObject()
            objectPath = `in`.path
            while (`in`.hasNext()) {
                val name = `in`.nextName()

                when (name) {
                    "shapeType" -> result.shapeType = `in`.nextInt()
                    "dashtype" -> result.dashType = `in`.nextInt()
                    "fillColor" -> result.fillColor = `in`.nextLong().toInt()
                    "strokeColor" -> result.strokeColor = `in`.nextLong().toInt()
                    "key" -> result.setKey(`in`.nextString())
                    "type" -> result.setType(`in`.nextInt())
                    "scale" -> {
                        // The scale is updated in place on the shape's own scale point; unknown
                        // keys inside it are skipped.
                        `in`.beginObject()
                        while (`in`.hasNext()) {
                            when (`in`.nextName()) {
                                "x" -> result.scale.x = `in`.nextDouble().toFloat()
                                "y" -> result.scale.y = `in`.nextDouble().toFloat()
                                else -> `in`.skipValue()
                            }
                        }
                        `in`.endObject()
                    }

                    "sides" -> {
                        // An explicit JSON null has to be consumed with nextNull, since nextInt
                        // throws on a null token.
                        if(`in`.peek() == JsonToken.NULL) {
                            `in`.nextNull()
                            result.sides = null
                        }
                        else result.sides = `in`.nextInt()
                    }

                    "start" -> {
                        `in`.beginObject()
                        while (`in`.hasNext()) {
                            when (`in`.nextName()) {
                                "x" -> point2.x = `in`.nextDouble().toFloat()
                                "y" -> point2.y = `in`.nextDouble().toFloat()
                                else -> `in`.skipValue()
                            }
                        }
                        `in`.endObject()
                    }

                    "controlPoints" -> {
                        // Each control point object becomes a new PointF appended to the shape's
                        // list; a missing x or y stays at PointF's default of 0.
                        `in`.beginArray()
                        while (`in`.hasNext()) {
                            val point = PointF();
                            `in`.beginObject()
                            
                            while (`in`.hasNext()) {
                                when (`in`.nextName()) {
                                    "x" -> point.x = `in`.nextDouble().toFloat()
                                    "y" -> point.y = `in`.nextDouble().toFloat()
                                    else -> `in`.skipValue()
                                }
                            }
                            `in`.endObject()

                            result.controlPoints.add(point)
                        }
                        `in`.endArray()
                    }

                    "rotate" -> result.addRotation(`in`.nextDouble())
                    "points" -> result.setPointsFromData(`in`.nextString())
                    else -> `in`.skipValue()
                }
            }

            `in`.endObject()

            // Stored points are relative; map them through the scale and the start offset.
            result.points.forEach { point ->
                point.x = point2.x + point.x * result.scale.x
                point.y = point2.y + point.y * result.scale.y
            }
        } catch (e: MalformedJsonException) {
            // Skip the rest of the object and fall back to an empty shape.
            while (`in`.hasNext()) {
                `in`.nextName()
                `in`.skipValue()
            }

            `in`.endObject()

            return DrawingShape(AnnotationType.none)

        } catch(e:Exception) {
            // Skip the rest of the object, including any nested value, and fall back to an empty
            // shape.
            objectPath?.let { skipToEndOf(`in`, it) }
            return DrawingShape(AnnotationType.none)
        }
        return result
    }

    private fun skipToEndOf(reader: JsonReader, objectPath: String) {
        // Consumes tokens one at a time until the reader's path no longer begins with the path
        // recorded inside the shape object, which happens once that object's closing brace has
        // been read; nested objects and arrays are closed or skipped along the way.
        while (reader.path.startsWith(objectPath)) {
            when (reader.peek()) {
                JsonToken.END_OBJECT -> reader.endObject()
                JsonToken.END_ARRAY -> reader.endArray()
                JsonToken.NAME -> reader.nextName()
                else -> reader.skipValue()
            }
        }
    }
}
