/*
 * Converts PenToolSettings to and from JSON for Gson. write emits a "pens" array of per-pen
 * objects, then the eraser width, auto-deselect and shape last mode. read builds a new
 * PenToolSettings from the keys it knows and skips any others, so extra fields do not stop
 * parsing.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import drawing.PenItem
import app.drawing.model.PenType
import writing.pen.PenToolSettings

class PenListTypeAdapterForSerialize : TypeAdapter<Any?>() {

    override fun read(reader: JsonReader?): Any? {
        if (reader == null) return null

        val penToolSettings = PenToolSettings()

        // These carry over from pen to pen. A pen object missing a key takes the previous pen's
        // value, and the first pen takes these defaults.
        var lastType = PenType.ballPen.value
        var lastColor = 0
        var lastWidth = 1.0f
        var lastStraight = false
        var lastDashtype = 0
        var lastUsedTime = 0L

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "pens" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val key = reader.nextName()
                            // Colours arrive as unsigned longs, and toInt restores the signed ARGB
                            // int. For example, 4278190080 becomes -16777216.
                            when (key) {
                                "type" -> lastType = reader.nextInt()
                                "color" -> lastColor = reader.nextLong().toInt()
                                "width" -> lastWidth = reader.nextDouble().toFloat()
                                "straight" -> lastStraight = reader.nextBoolean()
                                "dashtype" -> lastDashtype = reader.nextInt()
                                "usedTime" -> lastUsedTime  = reader.nextLong()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()

                        // One PenItem is appended per array element, in file order.
                        penToolSettings.pens.add(
                            PenItem(
                                lastType,
                                lastColor,
                                lastWidth,
                                lastStraight,
                                lastDashtype,
                                lastUsedTime
                            )
                        )
                    }
                    reader.endArray()
                }

                "eraserWidth" -> {
                    penToolSettings.setEraserWidth(reader.nextDouble().toFloat(), false)
                }

                "autoDeselect" -> {
                    penToolSettings.setAutoDeselect(reader.nextBoolean())
                }

                "recentColors" -> {
                    // Recent colours are read object by object and their values discarded, so they
                    // never reach the result.
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            reader.nextName()
                            reader.skipValue()
                        }
                        reader.endObject()
                    }
                    reader.endArray()
                }

                else -> {
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        return penToolSettings
    }

    override fun write(writer: JsonWriter?, value: Any?) {
        if (writer == null || value == null) return

        // A value that is not a PenToolSettings throws ClassCastException here.
        val penToolSettings = value as PenToolSettings

        writer.beginObject()

        writer.name("pens")
        writer.beginArray()

        for (penItem in penToolSettings.pens) {
            writer.beginObject()

            writer.name("type")
            writer.value(penItem.getPenType().value.toLong())

            writer.name("color")
            val color = penItem.getColor()
            // Masking to 32 bits writes the colour unsigned, turning -16777216 into 4278190080,
            // which read turns back with toInt.
            writer.value(color.toLong() and 0xffffffff)

            writer.name("width")
            writer.value(penItem.getWidth().toDouble())

            writer.name("straight")
            writer.value(penItem.getFillEnabled())

            writer.name("dashtype")
            writer.value(penItem.getDashType().toLong())

            writer.name("usedTime")
            writer.value(penItem.getUsedTime())

            writer.endObject()
        }

        writer.endArray()

        writer.name("eraserWidth")
        writer.value(penToolSettings.eraserWidth.toDouble())

        writer.name("autoDeselect")
        writer.value(penToolSettings.isAutoDeselect())

        writer.name("shapeLastMode")
        writer.value(penToolSettings.getShapeLastMode().toLong())

        writer.endObject()
    }

}
