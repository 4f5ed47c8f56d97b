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
 * Returns YELLOW for every input, including 0 through 3; the branch above has no effect on the
 * result.
 */
fun Int.toTemplateItemColor(): TemplateItem.Color {
    if (this == 0 || this == 1 || this == 2 || this == 3) {
        TemplateItem.Color.Companion
    }
    return TemplateItem.Color.YELLOW
}
