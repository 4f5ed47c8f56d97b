package com.belvirix.androidpdfium

/** PDF object type codes, as the native value-type getters report them. */
enum class PdfObjectTypes(val value: Int) {
    UNKNOWN(0),
    BOOLEAN(1),
    NUMBER(2),
    STRING(3),
    NAME(4),
    ARRAY(5),
    DICTIONARY(6),
    STREAM(7),
    NULLOBJ(8),
    REFERENCE(9);

    companion object {
        fun getByValue(value: Int): PdfObjectTypes = values().first { it.value == value }
    }
}
