/*
 * Copies the touch position, progress and swipe edge out of a platform BackEvent into read-only
 * fields at construction, and prints them in a fixed BackEventCompat{...} form.
 */
package androidx.activity

import android.window.BackEvent

class BackEventData(backEvent: BackEvent) {
    @JvmField
    val touchX: Float

    @JvmField
    val touchY: Float

    @JvmField
    val progress: Float

    @JvmField
    val swipeEdge: Int

    /**
     * All four fields are read here, once, through the same helper, so later reads of the fields
     * never touch the BackEvent again.
     */
    init {
        val helper = a_2.a
        touchX = helper.d(backEvent)
        touchY = helper.e(backEvent)
        progress = helper.b(backEvent)
        swipeEdge = helper.c(backEvent)
    }

    override fun toString(): String {
        // appendIntChar appends swipeEdge as decimal digits and then the closing brace, and
        // returns the builder's text; for example, edge 1 gives "...swipeEdge=1}".
        return ValueUtils.appendIntChar(
            StringBuilder()
                .append("BackEventCompat{touchX=")
                .append(touchX)
                .append(", touchY=")
                .append(touchY)
                .append(", progress=")
                .append(progress)
                .append(", swipeEdge="),
            swipeEdge,
            '}',
        )
    }
}
