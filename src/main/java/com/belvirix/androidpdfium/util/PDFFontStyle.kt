/*
 * Mutable record of a text object's font names, render mode, fill and stroke colors with their
 * patterns, size and style flags.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

@Keep
class PDFFontStyle(type: Int, baseFontName: ByteArray?, fontFaceName: ByteArray?, text_render_mode: Int, fill_argb: Long, pattern_for_fill: Int, stroke_argb: Long, pattern_for_stroke: Int, fontSize: Int, isBold: Int, isItalic: Int, isVertical: Int){
    var type: Int = type
    /**
     * Font names are kept as raw bytes and may be null.
     */
    var baseFontName: ByteArray? = baseFontName
    var fontFaceName: ByteArray? = fontFaceName

    var text_render_mode: Int = text_render_mode
    var fill_argb: Long = fill_argb
    var patternForFill: Int = pattern_for_fill
    var stroke_argb: Long = stroke_argb
    var patternForStroke: Int = pattern_for_stroke
    var fontSize: Int = fontSize
    var isBold: Int = isBold
    var isItalic: Int = isItalic
    var isVertical: Int = isVertical

    /**
     * The no-argument form sets every number to zero and both names to null.
     */
    constructor() : this(0, null, null, 0, 0,0, 0,0, 0, 0, 0, 0)
}
