/*
 * Describes font size, family, weight, style and a color string. The fields carry Gson names,
 * while a hand-written writer and reader use hyphenated keys instead. writeJson and
 * TextStyleFactory.read form a pair: the writer omits weight, style and color when they are null,
 * and the reader leaves them null when their keys are absent. DEFAULT is one shared instance, and
 * getDefault hands out copies of it.
 */
package app.drawing2

import android.graphics.Color
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class TextStyle {

    @SerializedName("fontSize")
    @Expose
    var fontSize: Double = 0.0
        private set

    @SerializedName("fontFamily")
    @Expose
    private var fontFamily: String = ""

    @SerializedName("fontWeight")
    @Expose
    private var fontWeight: String? = null

    @SerializedName("fontStyle")
    @Expose
    private var fontStyle: String? = null

    @SerializedName("color")
    @Expose
    var color: String? = null
        private set

    constructor(
        fontSize: Double,
        fontFamily: String,
        fontWeight: String?,
        fontStyle: String?,
        color: String?
    ) {
        this.fontSize = fontSize
        this.fontFamily = fontFamily
        this.fontWeight = fontWeight
        this.fontStyle = fontStyle
        this.color = color
    }

    /**
     * New strings are built from the characters, so the copy shares no string objects with the
     * source.
     */
    constructor(style: TextStyle) {
        // Copy constructor
        this.fontSize = style.fontSize
        this.fontFamily = kotlin.text.String(style.fontFamily.toCharArray())
        this.fontWeight = style.fontWeight?.let { kotlin.text.String(it.toCharArray()) }
        this.fontStyle = style.fontStyle?.let { kotlin.text.String(it.toCharArray()) }
        this.color = style.color?.let { kotlin.text.String(it.toCharArray()) }
    }

    companion object {
        /**
         * DEFAULT is a single mutable instance; calling setColor or setFontSize on it would change
         * every later getDefault result, since getDefault copies it.
         */
        @JvmField
        val DEFAULT = TextStyle(
            fontSize = 0.02994791604578495,
            fontFamily = "Arial, Arial",
            fontWeight = null,
            fontStyle = null,
            color = "#000000"
        )
    }

    fun copy(): TextStyle {
        return TextStyle(this)
    }

    fun getColorInt(): Int {
        val colorStr = this.color
        // A null color falls back to black; Color.parseColor throws IllegalArgumentException for a
        // string it cannot read.
        return when {
            (colorStr != null) -> {
                Color.parseColor(colorStr)
            }
            else -> {
                Color.BLACK
            }
        }
    }

    @Throws(IOException::class)
    fun writeJson(writer: JsonWriter?) {
        if (writer == null) {
            return
        }
        // Keys here are hyphenated, unlike the Gson names on the fields, and match what read
        // expects.
        writer.beginObject()
        writer.name("font-size")
        writer.value(this.fontSize)
        writer.name("font-family")
        writer.value(this.fontFamily)
        this.fontWeight?.let {
            writer.name("font-weight")
            writer.value(it)
        }
        this.fontStyle?.let { 
            writer.name("font-style")
            writer.value(it)
        }
        this.color?.let { 
            writer.name("color")
            writer.value(it)
        }
        writer.endObject()
    }

    /**
     * Only red, green and blue are kept, as two uppercase hex digits each; e.g. 0x80FF8000 becomes
     * "#FF8000", dropping the alpha.
     */
    fun setColor(colorInt: Int) {
        val r = Color.red(colorInt)
        val g = Color.green(colorInt)
        val b = Color.blue(colorInt)

        this.color = String.format("#%02X%02X%02X", r, g, b)
    }

    /**
     * The float is widened to the double that the field stores.
     */
    fun setFontSize(size: Float) {
        this.fontSize = size.toDouble()
    }

    object TextStyleFactory {
        fun getDefault(): TextStyle {
            return TextStyle(TextStyle.DEFAULT)
        }

        /** A fresh default style, as [getDefault]. */
        val default: TextStyle
            /**
             * Each access builds a new copy.
             */
            @JvmName("defaultStyle") get() = getDefault()

        @Throws(IOException::class)
        fun read(reader: JsonReader?): TextStyle? {
            // A null reader yields null rather than a style.
            if (reader == null) {
                return null
            }
            // These stay null when their key is missing.
            var fontWeight: String? = null
            var fontStyle: String? = null
            var color: String? = null

            // These keep their defaults when their key is missing.
            var fontSize: Double = 0.0
            var fontFamily = ""

            reader.beginObject()
            while (reader.hasNext()) {
                // Unknown keys have their values skipped.
                when (reader.nextName()) {
                    "font-size" -> {
                        fontSize = reader.nextDouble()
                    }
                    "font-family" -> {
                        fontFamily = reader.nextString()
                    }
                    "font-weight" -> {
                        fontWeight = reader.nextString()
                    }
                    "font-style" -> {
                        fontStyle = reader.nextString()
                    }
                    "color" -> {
                        color = reader.nextString()
                    }
                    else -> {
                        reader.skipValue()
                    }
                }
            }
            // endObject consumes the closing brace, so the caller's reader continues past this
            // object.
            reader.endObject()

            return TextStyle(
                fontSize = fontSize,
                fontFamily = fontFamily,
                fontWeight = fontWeight,
                fontStyle = fontStyle,
                color = color
            )
        }
    }
}
