package app.drawing.model

import java.util.Locale

class KeyEntry(
    val displayCopyRight: String,
    val copyrightAESKey: String,
    val altCopyright: String?,
    val altDisplayCopyright: String?,
    val useContains: Boolean,
    val matchLowercase: Boolean
) {
    // Compares the given copyright with the display copyright and the alternative one, ignoring case.
    fun matches(copyright: String): Boolean {

        if (copyright.equals(displayCopyRight, ignoreCase = true)) {
            return true
        }
        // A null altCopyright skips the alternative checks.
        if (altCopyright != null) {
            if (copyright.equals(altCopyright, ignoreCase = true)) {
                return true
            }
            if (useContains) {
                if (copyright.contains(altCopyright, ignoreCase = true)) {
                    return true
                }
            } else {
                if (copyright.equals(altCopyright, ignoreCase = true)) {
                    return true
                }
            }
        }
        if (matchLowercase) {
            // Root locale keeps lowercasing the same whatever the device language.
            val cLower = copyright.lowercase(Locale.ROOT)
            val dispLower = displayCopyRight.lowercase(Locale.ROOT)
            if (cLower.equals(dispLower, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
