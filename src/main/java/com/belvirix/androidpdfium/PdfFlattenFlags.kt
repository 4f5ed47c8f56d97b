package com.belvirix.androidpdfium

/** Enumerates the flattening modes. */
enum class PdfFlattenFlags(val value: Int) {
	FLAT_NORMALDISPLAY(0), // Flattening for normal display
	FLAT_PRINT(1); // Flattening for print

	companion object {
		private val values = PdfFlattenFlags.values()

		fun getByValue(value: Int): PdfFlattenFlags {
			// Only 0 and 1 map to a flag; any other value throws.
			return values.first { it.value == value }
		}
	}
}
