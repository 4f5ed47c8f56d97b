package le

import android.graphics.RectF

/**
 * One element found on a page by the layout extractor: a word (see [FontEntry]) or a path/image
 * object. [bounds] is normalized by the page width; [origBounds] is in device units.
 */
open class ObjectRegion {
    var bounds = RectF()
    var origBounds = RectF()
    /** Object type code, as in [DocKeyRunnable]. */
    var type = 0
    var index = 0

    fun isEmptyObject(): Boolean = bounds.isEmpty
}
