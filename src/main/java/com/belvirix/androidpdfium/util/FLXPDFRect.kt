/*
 * Mutable rectangle holding an origin, a size and an empty flag.
 */
package com.belvirix.androidpdfium.util

class FLXPDFRect{
    var empty: Boolean = false
    var x: Float = 0f
    var y: Float = 0f
    var width: Float = 0f
    var height: Float = 0f

    /**
     * Every argument has a default, so FLXPDFRect() gives a zero rectangle not marked empty.
     */
    constructor(empty: Boolean = false, x: Float = 0f, y: Float = 0f, width: Float = 0f, height: Float = 0f ){
        this.empty = empty
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }
}
