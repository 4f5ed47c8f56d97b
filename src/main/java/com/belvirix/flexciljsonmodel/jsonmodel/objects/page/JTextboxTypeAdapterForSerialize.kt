/*
 * Serializes a TextBox as columns, frame, type, key, text and rotation, with each column written
 * by its own writeJson. Reading rebuilds the columns from a nested layout: the columns array holds
 * objects whose p field carries a paragraph's offset, an array of styled text spans and a reflow
 * array of integers. Each column object that yields a paragraph becomes one ParagraphBlock. The
 * box is built from the frame, text, rotation and those blocks, and its key is set afterwards.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.TextBox
import app.drawing2.ParagraphBlock
import app.drawing2.Paragraph
import app.drawing2.PageRect
import app.drawing2.StyledText
import app.drawing2.TextStyle
import geometry.PathJsonCodec
import java.util.ArrayList

class JTextboxTypeAdapterForSerialize : TypeAdapter<TextBox>() {
    override fun write(out: JsonWriter?, value: TextBox?) {
        if (out == null || value == null) {
            return
        }
        out.beginObject()

        out.name("columns").also {
            it.beginArray()
            value.getColumns().forEach { it.writeJson(out) }
            it.endArray()
        }
        out.name("frame").also {
            PathJsonCodec.writeRect(out, value.getFrame())
        }
        // The type is written out, but read consumes it without using it.
        out.name("type").apply { value(value.getType()) }
        out.name("key").apply { value(value.getKey()) }
        out.name("text").apply { value(value.getText()) }
        // The rotation from getRotation is read back as a double and passed to the TextBox
        // constructor.
        out.name("rotate").apply { value(value.getRotation()) }

        out.endObject()
    }

    override fun read(`in`: JsonReader?): TextBox? {
        if (`in` == null) return null
        var frame: PageRect = PageRect()
        var key: String = ""
        var text: String = ""
        var rotate: Double = 0.0
        // Blocks are appended in the order their columns appear in the JSON.
        var blocks = ArrayList<ParagraphBlock>()

        `in`.beginObject()

        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "frame" -> PathJsonCodec.readRect(`in`, frame)
                "key" -> key = `in`.nextString()
                "text" -> text = `in`.nextString()
                "type" -> `in`.nextInt()
                "rotate" -> rotate = `in`.nextDouble()
                "columns" -> {
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        `in`.beginObject()

                        // Stays null for a column object with no p field, so that column adds no
                        // block; if p appears more than once, the last one wins.
                        var paragraph: Paragraph? = null
                        while (`in`.hasNext()) {
                            when (`in`.nextName()) {
                                "p" -> {
                                    // These are per-paragraph accumulators: a missing offset stays
                                    // 0, and missing span or reflow arrays stay empty.
                                    var offset: Int = 0
                                    var spans: ArrayList<StyledText> = ArrayList()
                                    var reflow: ArrayList<Int> = ArrayList()

                                    `in`.beginObject()

                                    while (`in`.hasNext()) {
                                        when (`in`.nextName()) {
                                            "offset" -> offset = `in`.nextInt()
                                            "span" -> {
                                                `in`.beginArray()
                                                while (`in`.hasNext()) {
                                                    `in`.beginObject()

                                                    var text: String = ""
                                                    // A span's style comes from
                                                    // TextStyle.TextStyleFactory.read, which receives
                                                    // the reader positioned at the style value.
                                                    var style: TextStyle? = null

                                                    while (`in`.hasNext()) {
                                                        when (`in`.nextName()) {
                                                            "text" -> text = `in`.nextString()
                                                            "style" -> style = TextStyle.TextStyleFactory.read(`in`)
                                                        }
                                                    }

                                                    `in`.endObject()

                                                    // A span without a style is dropped. continue moves
                                                    // on to the next span, and because endObject has
                                                    // already run, the reader sits at the next element
                                                    // or at the array's end.
                                                    StyledText(text = text, style = style ?: continue).also {
                                                        spans.add(it)
                                                    }
                                                }
                                                `in`.endArray()
                                            }

                                            "reflow" -> {
                                                `in`.beginArray()
                                                while (`in`.hasNext()) {
                                                    reflow.add(`in`.nextInt())
                                                }
                                                `in`.endArray()
                                            }
                                        }
                                    }

                                    `in`.endObject()

                                    // The paragraph is built only after its p object is closed, so
                                    // offset, spans and reflow may appear in any order inside it.
                                    paragraph = Paragraph(offset, spans, reflow)
                                }
                            }
                        }

                        `in`.endObject()

                        paragraph?.let {
                            blocks.add(
                                ParagraphBlock(it)
                            )
                        }
                    }
                    `in`.endArray()
                }
                else -> `in`.skipValue()
            }
        }

        `in`.endObject()

        // Stroke styles are not stored in this format.
        return TextBox(
            frame = frame,
            columns = blocks,
            text = text,
            annotations = null,
            rotation = rotate
        ).also { it.setKey(key) }
    }
}
