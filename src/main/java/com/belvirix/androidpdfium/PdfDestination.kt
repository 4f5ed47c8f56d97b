package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Location

/**
 * PDF Destinations are immutable.
 */
class PdfDestination(
	/** @hide */
	private val document: PdfDocument,

	/** @hide */
	private val pointer: Long
) {
	/** The destination page index. Count starts at 0 */
	val pageIndex: Int
		get() = PdfLibrary.nativeGetDestPageIndex(document.pointer, pointer)

	/** Location of the destination inside the page, or null if it could not be obtained */
	val locationInPage: Location?
		get() = Location().also {
			// nativeGetLocationInPage fills the fresh Location in place; a failure discards it and
			// the getter returns null.
			val success = PdfLibrary.nativeGetLocationInPage(pointer, it)
			// This returns from the getter itself, not from the also block.
			if (!success) return null
		}

	/**
	 * Tells the way the page view will display.
	 * @param outParams Receives the view parameters; which of them are used depends on the returned [PdfDestinationViewTypes].
	 */
	fun getView(outParams: FloatArray): PdfDestinationViewTypes {
		// outParams must be large enough for the native call to write into; FITR uses four
		// entries, and an unmapped return code throws.
		return PdfDestinationViewTypes.getByValue(PdfLibrary.nativeGetView(pointer, outParams))
	}
}
