/*
 * A Gson TypeAdapter that converts WritingUiConfig to and from a flat JSON object. Enum-typed
 * settings are stored as their integer value, and points and sizes as nested objects, whose
 * writing is delegated to PathJsonCodec. Reading starts from a default WritingUiConfig and fills
 * in each recognized key in any order, so missing keys keep their defaults and unknown keys are
 * skipped. Read mirrors write key by key, so a field added to one must also be added to the other.
 */
package com.belvirix.flexcilnote.activities.configs.writing

import android.graphics.PointF
import android.util.SizeF
import app.settings.WritingUiConfig
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import geometry.PathJsonCodec
import app.filemanager.option.AnnotationTool
import app.filemanager.option.InputMode
import app.filemanager.option.PrivacyLevel
import app.filemanager.option.SideContentType
import app.filemanager.option.ViewMode
import java.io.IOException

internal class JBelvirixUIConfigAdapter() : TypeAdapter<WritingUiConfig>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter?, value: WritingUiConfig?) {
        // A null writer or value returns without writing anything, not even a JSON null.
        if (out == null || value == null) return

        out.beginObject()
        out.name("mode")
        // The enum's value is widened to Long for JsonWriter. Read takes it back with nextInt and
        // maps it to the constant holding that value.
        out.value(value.mode.value.toLong())
        out.name("toolbarVisibleMode")
        out.value(value.toolbarVisibleMode.value.toLong())
        out.name("isFloatingPenTool")
        out.value(value.isFloatingPenTool)
        out.name("floatingPenToolbarPosRatio")
        // Read expects each point as an object with x and y members and each size as an object
        // with width and height members.
        PathJsonCodec.writePointF(out, value.floatingPenToolbarPosRatio)
        out.name("isVerticalPenTools")
        out.value(value.isVerticalPenTools)
        out.name("isShowPopupNote")
        out.value(value.isShowPopupNote)
        out.name("popupNotePosLandScape")
        PathJsonCodec.writePointF(out, value.popupNotePosLandScape)
        out.name("popupNotePosPortrait")
        PathJsonCodec.writePointF(out, value.popupNotePosPortrait)
        out.name("popupNoteSize")
        PathJsonCodec.writeSizeF(out, value.popupNoteSize)
        out.name("sideAnnofilterType")
        out.value(value.sideAnnofilterType.value.toLong())
        out.name("sideMenuContentType")
        out.value(value.sideMenuContentType.value.toLong())
        out.name("sideMaskingfilterType")
        out.value(value.sideMaskingfilterType.value.toLong())
        out.name("splitPopupNoteSize")
        PathJsonCodec.writeSizeF(out, value.splitPopupNoteSize)
        out.name("splitPopupNoteSizePortrait")
        PathJsonCodec.writeSizeF(out, value.splitPopupNoteSizePortrait)
        out.name("lastPopupNoteMode")
        // This is written from the enum's value but read back through setLastPopupNoteMode, which
        // takes the raw int.
        out.value(value.lastPopupNoteMode.value.toLong())
        out.endObject()
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader?): WritingUiConfig? {
        // A null reader yields null instead of a config.
        if (reader == null) return null

        // Defaults come from the no-argument constructor. For example, {"isShowPopupNote": true}
        // gives that flag plus default values for every other field.
        var model = WritingUiConfig()

        reader.beginObject()
        // Keys are matched by name, not by position. If a key repeats, the later value overwrites
        // the earlier one.
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "mode" -> {
                    val raw = reader.nextInt()
                    // first throws NoSuchElementException when no InputMode has this value, which
                    // aborts the whole read. The same holds for the other enum lookups below.
                    model.mode = InputMode.values().first { it.value == raw }
                }
                "toolbarVisibleMode" -> {
                    val raw = reader.nextInt()
                    model.toolbarVisibleMode = ViewMode.values().first { it.value == raw }
                }
                "isFloatingPenTool" -> {
                    model.isFloatingPenTool = reader.nextBoolean()
                }
                "floatingPenToolbarPosRatio" -> {
                    // A missing coordinate stays 0, so {"x": 0.5} reads as (0.5, 0).
                    var pos = PointF()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Unrecognized members inside the point are skipped, which keeps the
                        // reader aligned for endObject.
                        when (reader.nextName()) {
                            "x" -> pos.x = reader.nextDouble().toFloat()
                            "y" -> pos.y = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // This copies the coordinates into the config's existing PointF rather than
                    // replacing that object.
                    model.floatingPenToolbarPosRatio.set(pos)
                }
                "isVerticalPenTools" -> {
                    model.isVerticalPenTools = reader.nextBoolean()
                }
                "isShowPopupNote" -> {
                    model.isShowPopupNote = reader.nextBoolean()
                }
                "popupNotePosLandScape" -> {
                    var pos = PointF()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "x" -> pos.x = reader.nextDouble().toFloat()
                            "y" -> pos.y = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    model.popupNotePosLandScape.set(pos)
                }
                "popupNotePosPortrait" -> {
                    var pos = PointF()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "x" -> pos.x = reader.nextDouble().toFloat()
                            "y" -> pos.y = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    model.popupNotePosPortrait.set(pos)
                }
                "popupNoteSize" -> {
                    // A missing width or height stays 0, so {"width": 300} reads as 300 by 0.
                    var width = 0f
                    var height = 0f
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "width" -> width = reader.nextDouble().toFloat()
                            "height" -> height = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // SizeF is immutable, so a new instance replaces the field instead of being
                    // updated in place.
                    model.popupNoteSize = SizeF(width, height)
                }
                "sideAnnofilterType" -> {
                    val raw = reader.nextInt()
                    model.sideAnnofilterType = AnnotationTool.values().first { it.value == raw }
                }
                "sideMenuContentType" -> {
                    val raw = reader.nextInt()
                    model.sideMenuContentType = SideContentType.values().first { it.value == raw }
                }
                "sideMaskingfilterType" -> {
                    val raw = reader.nextInt()
                    model.sideMaskingfilterType = PrivacyLevel.values().first { it.value == raw }
                }
                "splitPopupNoteSize" -> {
                    var width = 0f
                    var height = 0f
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "width" -> width = reader.nextDouble().toFloat()
                            "height" -> height = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    model.splitPopupNoteSize = SizeF(width, height)
                }
                "splitPopupNoteSizePortrait" -> {
                    var width = 0f
                    var height = 0f
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "width" -> width = reader.nextDouble().toFloat()
                            "height" -> height = reader.nextDouble().toFloat()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // The portrait size is stored into splitPopupNoteSizePortrait, separately from
                    // the landscape value in splitPopupNoteSize.
                    model.splitPopupNoteSizePortrait = SizeF(width, height)
                }
                "lastPopupNoteMode" -> {
                    // This passes the raw int to the setter, which does the mapping, unlike the
                    // inline enum lookups above.
                    model.setLastPopupNoteMode(reader.nextInt())
                }
                else -> {
                    // skipValue consumes the entire value, including any nested object or array,
                    // so unknown keys do not break parsing.
                    reader.skipValue()
                }
            }
        }
        // This closes the top-level object, since every nested branch above has already consumed
        // its own endObject.
        reader.endObject()
        return model
    }
}
