/*
 * Describes one page object: type, position, bounding box, font size and type, text length, path
 * count and item count, plus an optional form-item link.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

@Keep
class PDFObjectItem(type: Int, posx: Float, posy: Float, bound_x: Float, bound_y: Float, bound_width: Float, bound_height: Float, fontSize: Float, fontType: Int, textLength: Int, pathCount: Int,item_count: Int){
    var type: Int = type
    var posx: Float = posx
    var posy: Float = posy
    var bound_x: Float = bound_x
    var bound_y: Float = bound_y
    var bound_width: Float = bound_width
    var bound_height: Float = bound_height
    /**
     * Not set by either constructor; stays null until assigned afterward.
     */
    var items: PDFObjectItemInForm? = null
    var fontSize: Float = fontSize
    var fontType: Int = fontType
    var textLength: Int = textLength
    var pathCount: Int = pathCount
    var item_count: Int = item_count

    constructor() : this(0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0, 0, 0, 0)
}
