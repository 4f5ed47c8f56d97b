/*
 * Builds an inline CSS style string from optional text attributes. It writes one declaration for
 * each non-null property, always in the same fixed order.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Color

/**
 * Class representing HTML text attributes
 */
class PdfTextAttributes {
    var textAlign: PdfTextAlign? = null
    var verticalAlign: Int? = null
    var fontSize: Int? = null
    var fontStyle: PdfFontStyle? = null
    var fontWeight: PdfFontWeight? = null
    var fontName: String? = null
    var color: Color? = null
    var fontDecoration: PdfTextDecoration? = null
    var fontStretch: PdfFontStretch? = null

    /**
     * Null properties are skipped, so an object with nothing set yields an empty string. For
     * example, CENTER alignment plus fontSize 12 gives "text-align:center;font-size:12pt;".
     */
    fun toStyleString(): String {
        val styling = StringBuilder()
        textAlign?.let { styling.append("text-align:${it.value};") }
        // The raw integer is written with a pt unit, while textAlign uses its enum's string value.
        verticalAlign?.let { styling.append("vertical-align:${it}pt;") }
        fontSize?.let { styling.append("font-size:${it}pt;") }
        fontStyle?.let { styling.append("font-style:${it.value};") }
        fontWeight?.let { styling.append("font-weight:${it.value};") }
        fontName?.let { styling.append("font-family:${it};") }
        color?.let { styling.append("color:${it.toCSS()};") }
        fontDecoration?.let { styling.append("text-decoration:${it.value};") }
        fontStretch?.let { styling.append("font-stretch:${it.value};") }
        return styling.toString()
    }
}
