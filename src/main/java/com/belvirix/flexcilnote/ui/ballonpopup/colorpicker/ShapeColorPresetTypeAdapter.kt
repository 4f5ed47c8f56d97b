/*
 * Converts ShapeColorSettings to and from JSON for Gson as one object holding three arrays.
 * strokeColorList and fillColorList hold {"color"} objects, and colorPresetList holds
 * {"strokeColor", "fillColor", "usedTime"} objects. read streams the object key by key and appends
 * a ShapeColor or ShapeColorPreset to a newly built settings object for each array entry. It skips
 * unknown keys, so keys may come in any order. write emits the three arrays in a fixed order and
 * uses writeColorList for both plain colour lists.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import app.colorpicker.ShapeColor
import app.colorpicker.ShapeColorPreset
import app.colorpicker.ShapeColorSettings
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class ShapeColorPresetTypeAdapter : TypeAdapter<ShapeColorSettings>() {

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader?): ShapeColorSettings {
        val shapeTypeColorSettings = ShapeColorSettings()
        // A null reader returns the newly constructed settings with nothing read into them.
        jsonReader?.run {
            // Shared by all lists: an entry missing a key keeps the last value read
            var color = 0
            var usedTime = 0L
            var fillColor = 0
            beginObject()
            // Unknown top-level keys are skipped whole, value and all, so extra fields do not
            // break reading.
            while (hasNext()) {
                when (nextName()) {
                    "strokeColorList" -> {
                        beginArray()
                        while (hasNext()) {
                            beginObject()
                            // Values are read as long and cut to their low 32 bits, so an ARGB
                            // colour stored as a signed int or as an unsigned number reads back
                            // the same: 4278190080 and -16777216 both give -16777216.
                            while (hasNext()) {
                                when (nextName()) {
                                    "color" -> color = nextLong().toInt()
                                    else -> skipValue()
                                }
                            }
                            endObject()
                            // An entry is added for each object in the array, even an empty one.
                            shapeTypeColorSettings.getStrokeColorList().add(ShapeColor(color))
                        }
                        endArray()
                    }
                    "fillColorList" -> {
                        beginArray()
                        while (hasNext()) {
                            beginObject()
                            while (hasNext()) {
                                when (nextName()) {
                                    "color" -> color = nextLong().toInt()
                                    else -> skipValue()
                                }
                            }
                            endObject()
                            shapeTypeColorSettings.getFillColorList().add(ShapeColor(color))
                        }
                        endArray()
                    }
                    "colorPresetList" -> {
                        // Each preset's stroke reuses color, the same variable both colour lists
                        // fill, so a preset without strokeColor takes the last colour read from
                        // either list.
                        beginArray()
                        while (hasNext()) {
                            beginObject()
                            while (hasNext()) {
                                when (nextName()) {
                                    "strokeColor" -> color = nextLong().toInt()
                                    "fillColor" -> fillColor = nextLong().toInt()
                                    "usedTime" -> usedTime = nextLong()
                                    else -> skipValue()
                                }
                            }
                            endObject()
                            shapeTypeColorSettings.getColorPresetList().add(
                                ShapeColorPreset(
                                    color,
                                    fillColor,
                                    usedTime
                                )
                            )
                        }
                        endArray()
                    }
                    else -> skipValue()
                }
            }
            endObject()
        }
        return shapeTypeColorSettings
    }

    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter?, shapeTypeColorSettings: ShapeColorSettings?) {
        // A null writer or null settings writes nothing at all, not even a JSON null.
        if (jsonWriter != null && shapeTypeColorSettings != null) {
            jsonWriter.beginObject()

            jsonWriter.name("strokeColorList")
            writeColorList(jsonWriter, shapeTypeColorSettings.getStrokeColorList())

            jsonWriter.name("fillColorList")
            writeColorList(jsonWriter, shapeTypeColorSettings.getFillColorList())

            // Presets are written inline rather than through writeColorList because each carries
            // three fields; usedTime keeps its full long value.
            jsonWriter.name("colorPresetList")
            jsonWriter.beginArray()
            shapeTypeColorSettings.getColorPresetList().forEach { shapeTypeColorPreset ->
                jsonWriter.beginObject()
                jsonWriter.name("strokeColor").value(shapeTypeColorPreset.strokeColor)
                jsonWriter.name("fillColor").value(shapeTypeColorPreset.fillColor)
                jsonWriter.name("usedTime").value(shapeTypeColorPreset.usedTime)
                jsonWriter.endObject()
            }
            jsonWriter.endArray()

            jsonWriter.endObject()
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun writeColorList(jsonWriter: JsonWriter, colorList: List<ShapeColor>) {
            jsonWriter.beginArray()
            colorList.forEach { shapeColor ->
                jsonWriter.beginObject()
                jsonWriter.name("color").value(shapeColor.color)
                jsonWriter.endObject()
            }
            jsonWriter.endArray()
        }
    }
}
