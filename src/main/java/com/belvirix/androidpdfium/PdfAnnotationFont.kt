/*
 * Describes a font either from a Typeface or from a system family name plus italic and bold flags.
 * The Typeface constructor copies family and style from the Typeface. The other constructor leaves
 * customFont null, so a null customFont marks a system-family font. getSystemFamilies supplies
 * names for that second form.
 */
package com.belvirix.androidpdfium

import android.graphics.Typeface

class PdfAnnotationFont {
    val family: String?
    val isItalic: Boolean
    val isBold: Boolean

    val customFont: Typeface?

    constructor(customFont: Typeface) {
        this.customFont = customFont
        // systemFontFamilyName may return null, which is why family is nullable.
        family = customFont.systemFontFamilyName
        isItalic = customFont.isItalic
        isBold = customFont.isBold
    }

    constructor(systemFontFamily: String, isItalic: Boolean, isBold: Boolean) {
        family = systemFontFamily
        this.isItalic = isItalic
        this.isBold = isBold
        customFont = null
    }

    companion object {
        fun getSystemFamilies(): Array<String> {
            return arrayOf(
                "sans-serif",
                "sans-serif-light",
                "sans-serif-thin",
                "sans-serif-condensed",
                "sans-serif-medium",
                "serif",
                "monospace",
                "cursive",
                "casual",
                "sans-serif-black",
                "sans-serif-condensed-light",
                "serif-monospace",
                "serif-smallcaps"
            )
        }
    }

}
