@file:JvmName("TemplateBasicPremiumItemKt")

package com.belvirix.flexcilnote.ui.publicdata

/**
 * Hex string for each color; NONE maps to an empty string.
 */
fun TemplateItem.Color.toHexColorString() =
    when (this) {
        TemplateItem.Color.NONE -> ""
        TemplateItem.Color.WHITE -> "#FFFFFF"
        TemplateItem.Color.DARK -> "#000000"
        TemplateItem.Color.YELLOW -> "#FFE6B6"
    }

/**
 * Maps 0 through 3 to the color with that value; any other input returns YELLOW.
 */
fun Int.toTemplateItemColor(): TemplateItem.Color {
    if (this == 0 || this == 1 || this == 2 || this == 3) {
        return TemplateItem.Color.fromValue(this)
    }
    return TemplateItem.Color.YELLOW
}
