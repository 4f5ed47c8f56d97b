/*
 * A layout node that also carries a separate node list and a canvas size starting at zero.
 */
package app.config

import android.util.SizeF

open class PageNode : LayoutNode {
    val nodes = ArrayList<LayoutNode>()
    var canvasSize = SizeF(0.0f, 0.0f)
    constructor() : super() {}
    constructor(marker: Int) : super(null) {
    }
}
