package le

import android.graphics.RectF

/**
 * A text block (column part) of a page: its paragraphs ([CategoryLevel]) and figures
 * ([BlockFigure]) in [items].
 */
class TextBlock {
    val items = ArrayList<Any>()
    var bounds = RectF()

    /** The lines of one row become one paragraph. */
    fun addLines(lines: List<FloatPoint>) {
        if (lines.isEmpty()) return
        val paragraph = CategoryLevel()
        lines.forEach { paragraph.addLine(it) }
        items.add(paragraph)
        grow(paragraph.bounds)
    }

    fun addFigure(figure: BlockFigure) {
        items.add(figure)
        grow(figure.bounds)
    }

    private fun grow(r: RectF) {
        if (items.size == 1) bounds = RectF(r) else bounds.union(r)
    }
}
