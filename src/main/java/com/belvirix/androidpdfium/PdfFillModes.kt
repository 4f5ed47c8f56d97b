package com.belvirix.androidpdfium

/** Enumerates the ways of filling a path */
enum class PdfFillModes(val value: Int) {
	NONE(0), // Does NOT fill the path.
	ALTERNATE(1), // Fill the path using alternate mode
	WINDING(2); // Fill the path using nonzero winding mode

	companion object {
		private val values = PdfFillModes.values()

		fun getByValue(value: Int): PdfFillModes {
			// Only 0 to 2 are accepted; any other value makes first throw.
			return values.first { it.value == value }
		}
	}
}
