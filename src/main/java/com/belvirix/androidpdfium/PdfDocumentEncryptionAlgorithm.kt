package com.belvirix.androidpdfium

/**
 * Encryption used when saving with security; the value is the standard security handler revision.
 */
enum class PdfDocumentEncryptionAlgorithm(val value: Int) {
    AES(4)
}
