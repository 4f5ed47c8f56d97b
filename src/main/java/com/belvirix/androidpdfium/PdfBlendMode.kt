/*
 * Blend mode codes run from 0 to 15, with UNKNOWN at 16; getByValue throws for any other code.
 */
package com.belvirix.androidpdfium

enum class PdfBlendMode(val value: Int) {
    NORMAL(0),
    MULTIPLY(1),
    SCREEN(2),
    OVERLAY(3),
    DARKEN(4),
    LIGHTEN(5),
    DODGE(6),
    BURN(7),
    HARD_LIGHT(8),
    SOFT_LIGHT(9),
    DIFFERENCE(10),
    EXCLUSION(11),
    HUE(12),
    SATURATION(13),
    COLOR(14),
    LUMINOSITY(15),
    UNKNOWN(16);

    companion object {
        fun getByValue(value: Int) = values().first( { it.value == value })
    }
}
