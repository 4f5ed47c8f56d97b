/*
 * Base class for a single document edit; apply reports whether it succeeded.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument

abstract class Modification {

    abstract fun apply(document: PdfDocument): Boolean
}
