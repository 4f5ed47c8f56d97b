package model.result

import android.graphics.PointF
import android.graphics.RectF
import le.FloatPoint
import le.FontEntry
import le.ObjectRegion

/**
 * What PdfPageLayoutExtractor gathers over its calls for one page: words, lines, their bounds
 * (normalized by page width) and the line to resume from.
 */
class EmailLoginPagerAdapter {
    var unionBounds: RectF? = null
    /** Set once every line is read. */
    var bounds: RectF? = null
    var heightSum = 0f
    /** Average line height, in page-width units. */
    var normalizedHeight = 0f
    var lastPoint = PointF()
    var anchor = PointF()
    var lastWord: FontEntry? = null
    var wordCounter = 0
    var nextLine = -1
    val words = ArrayList<ObjectRegion>()
    val lines = ArrayList<FloatPoint>()
}
