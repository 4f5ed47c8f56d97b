package com.belvirix.androidpdfium

/**
 * Contains the types of display modes for a [PdfDestination].
 */
enum class PdfDestinationViewTypes(val value: Long) {
	/**
	 * The values are Long because nativeGetView returns a Long code that is matched directly.
	 */
	UNKNOWN_MODE(0L),

	/**
	 * Display the page with the coordinates (left, top) positioned in the top-left corner of
	 * the window and the contents of the page magnified by the factor zoom.
	 * A null value for any of the parameters left, top or zoom specifies that
	 * the current value of that parameter is to be retained unchanged.
	 * 3 params: left, top, zoom.
	 */
	XYZ(1),

	/** Fit the entire page within the window. No params. */
	FIT(2),

	/** Fit the width of the page within the window. Params: top */
	FITH(3),

	/** Fit the height of the page within the window. Params: left */
	FITV(4),

	/** Fit the rectangle entirely within the window. Params: left, right, bottom, top */
	FITR(5),

	/** Fit the BBox within the window. Params: None */
	FITB(6),

	/** Fit the width of the BBox within the window. Params: top */
	FITBH(7),

	/** Fit the height of the BBox within the window. Params: left */
	FITBV(8)
	;

	companion object {
		private val values = PdfDestinationViewTypes.values()

		fun getByValue(value: Long): PdfDestinationViewTypes {
			// Any code above 8 makes first throw rather than fall back to UNKNOWN_MODE.
			return values.first { it.value == value }
		}
	}
}
