package com.belvirix.androidpdfium

/**
 * All possible error codes PDFium can return
 */
enum class PdfErrorCode(val value: Int) {
	/**
	 * These codes are looked up exactly, so an unlisted code makes getByValue throw.
	 */
	SUCCESS(0), // No error
	UNKNOWN(1), // Unknown Error
	FILE(2), // File not found or could not be opened
	FORMAT(3), // File not in PDF format or corrupted
	PASSWORD(4), // Password required or incorrect password
	SECURITY(5), // Unsupported security scheme
	PAGE(6), // Page not found or content error
	XFALOAD(7), // Unable to load XFA
	XFALAYOUT(8); // Unable to layout XFA

	companion object {
		private val values = PdfErrorCode.values()

		fun getByValue(value: Int): PdfErrorCode {
			// The lookup throws NoSuchElementException for an unknown code instead of mapping it
			// to UNKNOWN.
			return values.first { it.value == value }
		}
	}
}
