/*
 * Supplies a render node with no source that lays out just as its base class does.
 */
package app.render

import android.graphics.PointF

class EmptyRenderNode(): RenderNode(null) {
    override fun layout(scale: Float, offset: PointF) {
        super.layout(scale, offset)
    }
}
