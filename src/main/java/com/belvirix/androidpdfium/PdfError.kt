package com.belvirix.androidpdfium

/**
 * Error produced inside the PDFium library that we will manage through Exceptions
 */
class PdfError(var errorCode: PdfErrorCode) : Exception()
