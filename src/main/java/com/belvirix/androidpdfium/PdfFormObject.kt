package com.belvirix.androidpdfium

/** A form XObject page object; it offers only the common page object calls. */
class PdfFormObject(pointer: Long) : PdfPageObject(pointer)
