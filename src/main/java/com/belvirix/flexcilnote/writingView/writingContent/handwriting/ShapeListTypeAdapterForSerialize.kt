/*
 * Converts ShapeSettings to and from JSON for Gson. One shape item is stored under "shapes" with
 * its stroke and fill colours, width, dash type and last-used time, alongside "shapeLastMode".
 * read builds a fresh ShapeSettings, adds the parsed shape through addShape and sets the last
 * mode. Any other key is skipped.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import drawing.ShapeItem
import app.drawing.model.PenType
import writing.pen.ShapeSettings

class ShapeListTypeAdapterForSerialize : TypeAdapter<Any?>() {

    override fun read(reader: JsonReader?): Any? {
        if (reader == null) return null

        val shapeSettings = ShapeSettings()

        // Keys missing from the shape object fall back to these defaults.
        var lastType = PenType.ballPen.value
        var lastStrokeColor = 0
        var lastFillColor = 0
        var lastWidth = 1.0f
        var lastDashtype = 0
        var lastUsedTime = 0L

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.nextName()) {
                "shapes" -> {
                    // "shapes" holds a single shape object
                    if (reader.hasNext()) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val key = reader.nextName()
                            // Both colours use the unsigned-long form that write produces, and
                            // toInt restores the signed int.
                            when (key) {
                                "type" -> lastType = reader.nextInt()
                                "strokeColor" -> lastStrokeColor = reader.nextLong().toInt()
                                "fillColor" -> lastFillColor = reader.nextLong().toInt()
                                "width" -> lastWidth = reader.nextDouble().toFloat()
                                "dashtype" -> lastDashtype = reader.nextInt()
                                "usedTime" -> lastUsedTime = reader.nextLong()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()

                        // The shape is added only after its object is closed, so every key in it
                        // has been applied.
                        shapeSettings.addShape(
                            ShapeItem(
                                lastType,
                                lastStrokeColor,
                                lastFillColor,
                                lastWidth,
                                lastDashtype,
                                lastUsedTime
                            )
                        )
                    }
                }

                "shapeLastMode" -> {
                    shapeSettings.setLastShapeMode(reader.nextInt(), false)
                }

                else -> reader.skipValue()
            }
        }

        reader.endObject()

        return shapeSettings
    }

    override fun write(writer: JsonWriter?, value: Any?) {
        if (writer == null || value == null) return
        // A value that is not a ShapeSettings throws ClassCastException here.
        val shapeSettings = value as ShapeSettings

        writer.beginObject()

        writer.name("shapes")
        writer.beginObject()
        writer.name("type")
        // Only shapeSettings.shapeItem is written, as a single object, which matches the one
        // object that read expects.
        writer.value(shapeSettings.shapeItem.getShapeType().value.toLong())
        writer.name("strokeColor")
        writer.value(shapeSettings.shapeItem.getStrokeColor().toLong() and 0xffffffff)
        writer.name("fillColor")
        writer.value(shapeSettings.shapeItem.getFillColor().toLong() and 0xffffffff)
        writer.name("width")
        writer.value(shapeSettings.shapeItem.getWidth().toDouble())
        writer.name("dashtype")
        writer.value(shapeSettings.shapeItem.getDashType().toLong())
        writer.name("usedTime")
        writer.value(shapeSettings.shapeItem.getUsedTime())
        writer.endObject()

        writer.name("shapeLastMode")
        writer.value(shapeSettings.lastShapeMode.toLong())

        writer.endObject()
    }

}
