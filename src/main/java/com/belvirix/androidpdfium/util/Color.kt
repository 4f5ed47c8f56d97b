package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/**
 * An RGBA colour with 0..255 channels. Native calls fill it in place, so the channels are vars.
 */
@Keep
class Color(var r: Int, var g: Int, var b: Int, var a: Int) {

    /** CSS form for rich-text styles, e.g. (255, 0, 0) gives "#FF0000"; alpha is not written. */
    fun toCSS(): String = String.format("#%02X%02X%02X", r, g, b)
}
