/*
 * Holds an image object's pixel size, resolution, bit depth, color space and marked-content id as
 * mutable fields.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep
import com.belvirix.androidpdfium.PdfColorSpace

@Keep
class ImageObjMetadata(width: Int, height: Int, horizontal_dpi: Float, vertical_dpi: Float, bit_per_pixel: Int, color_space: Int, marked_content_id: Int){
    var width: Int = width
    var height: Int = height
    var horizontalDPI: Float = horizontal_dpi
    var verticalDPI: Float = vertical_dpi
    var bitsPerPixel: Int = bit_per_pixel
    /**
     * The raw color_space code is turned into a PdfColorSpace once, at construction.
     */
    var colorSpace: PdfColorSpace = PdfColorSpace.getByValue(color_space)
    var markedContentId: Int = marked_content_id
}
