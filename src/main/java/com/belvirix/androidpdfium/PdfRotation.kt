/*
 * Maps page rotations in quarter-turn steps to integer codes 0 to 3.
 */
package com.belvirix.androidpdfium

/**
 * Page rotation type enumeration
 */
enum class PdfRotation(val value: Int) {
    ROTATION_0(0), ROTATION_90(1), ROTATION_180(2), ROTATION_270(3);

    companion object {
        /**
         * Throws NoSuchElementException for any value outside 0 to 3.
         */
        fun getByValue(value: Int): PdfRotation {
            return values().first { it.value == value }
        }
    }
}
