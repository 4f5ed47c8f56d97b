package app.pagestore

import android.graphics.RectF

/**
 * The clipboard's state, written as JSON to clip.data beside the copied objects: the document the
 * objects were copied from, its zoom scale and the merged bounds of the copied objects.
 */
class EmailLoginPagerAdapter(val docKey: String, val zoomScale: Float) {
    val bounds: RectF = RectF()
}
