package com.belvirix.androidpdfium

/** A shading page object; it offers only the common page object calls. */
class PdfShadingObject(pointer: Long) : PdfPageObject(pointer)
