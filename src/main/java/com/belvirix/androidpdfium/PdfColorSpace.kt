package com.belvirix.androidpdfium

/** Enumerates PDF color space types */
enum class PdfColorSpace(val value: Int) {
	UNKNOWN(0), // Color space is not known or not recognized by Pdfium
	DEVICEGRAY(1), // Device Dependent Grayscale color space with a single component
	DEVICERGB(2), // Device Dependent RGB color space with 3 color components
	DEVICECMYK(3), // Device Dependent CMYK color space with 4 color components
	CALGRAY(4), // Grayscale color space with a CIE transformation matrix
	CALRGB(5), // RGB color space with a CIE transformation matrix
	LAB(6), // CIE L*a*b* color space with 3 color components
	ICCBASED(7), // International Color Consortium-based color space
	SEPARATION(8), // Color space is specified as a spot color
	DEVICEN(9), // Similar to SEPARATION. Can represent more complex spot colors
	INDEXED(10), // Defines colors using indices
	PATTERN(11); // Fills an area with a predetermined pattern of marks (text, graphics, images, etc)

	companion object {
		/**
		 * The values are cached once, so lookups do not allocate a new array each time.
		 */
		private val values = PdfColorSpace.values()

		fun getByValue(value: Int): PdfColorSpace {
			// first throws NoSuchElementException for any value outside 0..11, for example a newer
			// native color space code.
			return values.first { it.value == value }
		}
	}
}
