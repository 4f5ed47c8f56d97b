package app.annotation.selection

import android.graphics.RectF
import annotation.TypedAnnotation

/**
 * What a lasso enclosed on one page: the objects in page z-order, the union of their bounds, the
 * widest stroke among them (so selection handles can allow for it), and which kinds were found.
 */
class HitResult {
    val objects = ArrayList<TypedAnnotation>()
    var bounds: RectF? = null
    var maxStrokeWidth: Float = 0f
    var hasPen = false
    var hasHighlighter = false
    var hasShape = false
    var hasMasking = false
    var hasAnnotationMasking = false
    var hasImage = false
    var hasTextBox = false
    var hasStickyNote = false
}
