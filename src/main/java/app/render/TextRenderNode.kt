package app.render

import android.graphics.PointF

class TextRenderNode(text: String, basePos: PointF) : RenderNode(null) {
    /**
     * Collapsed text is skipped by TreeCursor counting and findNextNode.
     */
    var collapsed: Boolean = false // when true, does not consume glyph positions

    init {
        PointF(0f, 0f)
        PointF(basePos.x, basePos.y)
    }
}
