package annotation2

import android.graphics.Paint
import android.text.TextPaint

/**
 * Measuring state for turning PDF free-text annotations into text boxes. The paint is shared and
 * only used from the import job, which converts one annotation at a time.
 */
object TextMetrics {
    /** Font size in view units that the default text style stands for on a 768-wide page (23/768). */
    const val defaultFontSize: Double = 23.0

    val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
}
