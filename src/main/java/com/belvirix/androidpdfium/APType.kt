/*
 * Pairs each constant with a string; getByValue throws on unmatched strings.
 */
package com.belvirix.androidpdfium

enum class APType(val value: String) {
    ICON("Icon"),
    NATIVE("Native"),
    CPP("C++");

    companion object {
        fun getByValue(value: String) = values().first { it.value == value }
    }
}
