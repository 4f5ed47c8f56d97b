package rendering

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A rendered piece of a page: bounds are fractions (0..1) of the page that the bitmap covers.
 * revision tells parts of an older layout from current ones.
 */
class RenderPart(
    val pageIndex: Int,
    var bitmap: Bitmap?,
    val bounds: RectF,
    val thumbnail: Boolean,
    val revision: Int
)
