/*
 * Holds layout and font data for one word; the no-argument constructor fills in empty bounds, zero
 * positions and length, false flags and a default style.
 */
package com.belvirix.androidpdfium.util

class PDFWordText(var bounds:FLXPDFRect, var posx:Float, var posy:Float, var space:Boolean, var linkedWordBetweenLine:Boolean, var textLength:Int, var fontStyle:PDFFontStyle) {

    constructor(): this(FLXPDFRect(),0.0f, 0.0f, false, false, 0, PDFFontStyle())

    var unicodesPtr:String? = null
    var baseFontName:ByteArray? = null
    var fontFaceName:ByteArray? = null
}
