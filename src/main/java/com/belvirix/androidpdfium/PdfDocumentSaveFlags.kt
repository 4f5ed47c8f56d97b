package com.belvirix.androidpdfium

enum class PdfDocumentSaveFlags(val value: Long) {
	/**
	 * These values are codes, and 3 is not a combination of the others, so they should not be ORed
	 * together.
	 */
	INCREMENTAL(1L), // Guaranteed to be incremental
	NO_INCREMENTAL(2L), // Guaranteed to be non-incremental
	REMOVE_SECURITY(3L), // Remove security (using the standard handler)
	FPDF_EMBED_FONTS(8L); // Embed all used fonts into the file and subset them.

	companion object {
		private val values = PdfDocumentSaveFlags.values()

		fun getByValue(value: Long): PdfDocumentSaveFlags {
			return values.first { it.value == value }
		}
	}
}
