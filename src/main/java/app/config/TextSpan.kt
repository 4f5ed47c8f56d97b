/*
 * A run of words sharing one style, plus bounds and word break indices. The copy constructor puts
 * bounds and words into new containers but leaves breaks empty, and the style reference is shared,
 * not copied.
 */
package app.config

import android.graphics.RectF
import app.gesture.SelectionFlags

class TextSpan {
    var bounds: RectF = RectF()
    var words: MutableList<String> = mutableListOf<String>()
    val breaks = arrayListOf<Int>()
    var style: SelectionFlags? = null

    constructor()

    constructor(style: SelectionFlags?) {
        this.style = style
    }

    constructor(origin: TextSpan) {
        bounds = RectF(origin.bounds)

        words = origin.words.fold(arrayListOf<String>()) {
            arr, word ->
            arr.add(word)
            arr
        }

        style = origin.style
    }
}
