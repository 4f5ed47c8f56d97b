/*
 * Describes an object inside a form with position, bounds, font size, text and path counts, its
 * form object index and item count.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

@Keep
class PDFObjectItemInForm(type: Int, posx: Float, posy: Float, bound_x: Float, bound_y: Float, bound_width: Float, bound_height: Float, fontSize: Float,textLength: Int, pathCount: Int,form_object_index:Int,item_count: Int){
    var type:Int = type
    var posx: Float = posx
    var posy: Float = posy
    var bound_x: Float = bound_x
    var bound_y: Float = bound_y
    var bound_width: Float = bound_width
    var bound_height: Float = bound_height
    /**
     * A link of the same type, null by default, so nested form items can form a chain of any
     * depth.
     */
    var items: PDFObjectItemInForm? = null
    var fontSize: Float = fontSize
    var textLength: Int = textLength
    var pathCount: Int = pathCount
    var form_object_index: Int = form_object_index
    var item_count: Int = item_count

    constructor() : this(0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0, 0, 0, 0)
}
