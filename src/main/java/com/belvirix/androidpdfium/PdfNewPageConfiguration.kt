package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.Size

/**
 * Settings for a page added by PdfProcessorConfiguration.addNewPage; the block given fills them.
 * Unset values mean: size of the first page, no rotation, no background.
 */
class PdfNewPageConfiguration(configure: (PdfNewPageConfiguration) -> Unit) {
    var pageSize: Size? = null
    var pageRotation: PdfRotation? = null
    var backgroundColor: Color? = null

    init {
        configure(this)
    }
}
