package app.control

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/** One font file of the system font configuration, as a full path under /system/fonts. */
class FontEntry(val path: String, val weight: Int)

/** A font family of the system configuration; [lang] is its language tag, if any. */
class FontFamily(val lang: String?, val fonts: List<FontEntry>)

/** The font families listed in /system/etc/fonts.xml (or the older system_fonts.xml). */
class FontConfig(val families: List<FontFamily>) {

    companion object {
        private const val FONT_DIR = "/system/fonts/"

        /**
         * Reads `<family lang=…>` elements with their `<font weight=…>file</font>` children
         * (fonts.xml) or `<file lang=…>file</file>` children (system_fonts.xml).
         */
        fun parse(input: InputStream): FontConfig {
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            val families = ArrayList<FontFamily>()
            var lang: String? = null
            var fonts = ArrayList<FontEntry>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "family" -> {
                            lang = parser.getAttributeValue(null, "lang")
                            fonts = ArrayList()
                        }
                        "font", "file" -> {
                            val weight = parser.getAttributeValue(null, "weight")?.toIntOrNull() ?: 400
                            if (lang == null) lang = parser.getAttributeValue(null, "lang")
                            val name = readText(parser).trim()
                            if (name.isNotEmpty()) fonts.add(FontEntry(FONT_DIR + name, weight))
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "family") {
                        families.add(FontFamily(lang, fonts))
                        lang = null
                    }
                }
            }
            return FontConfig(families)
        }

        /** Text of the current element, skipping any child elements (fonts.xml has `<axis>`). */
        private fun readText(parser: XmlPullParser): String {
            val text = StringBuilder()
            var depth = 1
            while (depth > 0) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> depth++
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.TEXT -> if (depth == 1) text.append(parser.text)
                    XmlPullParser.END_DOCUMENT -> return text.toString()
                }
            }
            return text.toString()
        }
    }
}
